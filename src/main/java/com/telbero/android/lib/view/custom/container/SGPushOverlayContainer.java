package com.telbero.android.lib.view.custom.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Covers the main activity while a push notification is being opened.
 */
public class SGPushOverlayContainer extends FrameLayout {

    /**
     * The two-argument constructor lets the layout XML inflate it.
     */
    public SGPushOverlayContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
