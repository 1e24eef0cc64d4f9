/*
 * Singleton that remembers the latest non-null activity given to getInstance. It cancels every
 * request of the request manager only when that exact activity is destroyed. Destruction of an
 * older activity that has since been replaced is ignored.
 */
package com.telbero.android.lib.controller;

import android.app.Activity;

import com.telbero.android.lib.core.CoreRequestManager;
import com.telbero.android.lib.view.SGActivityAbstract;

/** Cancels the running requests when the newest main activity ends. */
public class LifecycleTracker {

    private static LifecycleTracker instance;

    private SGActivityAbstract activity;

    private LifecycleTracker() {
    }

    public static synchronized LifecycleTracker getInstance(SGActivityAbstract activity) {
        if (instance == null) {
            instance = new LifecycleTracker();
        }
        if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    void onActivityDestroyed(Activity destroyed) {
        // This is a reference comparison against the stored activity; a null stored activity
        // matches nothing.
        if (destroyed == activity) {
            CoreRequestManager.getInstance(activity).cancelAll();
        }
    }
}
