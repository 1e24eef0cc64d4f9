package com.telbero.android.lib.view.custom.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Covers the main activity until its first page is shown.
 */
public class SGSplashScreenContainer extends FrameLayout {

    /**
     * The two-argument constructor lets the layout XML inflate it.
     */
    public SGSplashScreenContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
