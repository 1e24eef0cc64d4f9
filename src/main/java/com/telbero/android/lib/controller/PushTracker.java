/*
 * Singleton that stores the data of the last opened push under one key in the app's settings. Each
 * call replaces the previous value.
 */
package com.telbero.android.lib.controller;

import android.content.Context;

import com.telbero.android.lib.view.SGActivityAbstract;

/**
 * Records the opened push notifications in the app's settings.
 */
public class PushTracker {

    private static PushTracker instance;

    private final Context context;

    private PushTracker(Context context) {
        this.context = context;
    }

    public static synchronized PushTracker getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton does not keep an activity alive.
            // Later calls ignore their context.
            instance = new PushTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void trackOpenedPush(String pushData) {
        // apply() updates the in-memory settings at once and writes to disk in the background.
        SGActivityAbstract.getSettings(context).edit().putString("sg_last_opened_push", pushData).apply();
    }
}
