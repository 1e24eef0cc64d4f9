/*
 * Builds a user-agent string from the Android release, device maker, model and API level; the
 * private constructor keeps the class from being instantiated.
 */
package com.telbero.android.controller.provider;

import android.os.Build;

/**
 * Describes this client to the API server.
 */
public final class SGClientContentProvider {

    private SGClientContentProvider() {
    }

    public static String getUserAgent() {
        return "SGClient/Android " + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.MODEL
                + "; API " + Build.VERSION.SDK_INT + ")";
    }
}
