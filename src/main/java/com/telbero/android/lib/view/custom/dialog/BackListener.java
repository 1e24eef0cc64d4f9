package com.telbero.android.lib.view.custom.dialog;

/**
 * Told when the user leaves a dialog with Back or Cancel.
 */
public interface BackListener {

    /**
     * Called on the hosting activity, which must implement this interface.
     */
    void onBack();
}
