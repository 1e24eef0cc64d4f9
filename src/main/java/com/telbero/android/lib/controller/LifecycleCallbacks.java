/*
 * Lifecycle observer tied to one activity. Callbacks for other activities and every event except
 * destruction do nothing. When its own activity is destroyed, it tells LifecycleTracker and then
 * unregisters itself from the application. After that it receives no further events and no longer
 * keeps the activity referenced from the application.
 */
package com.telbero.android.lib.controller;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.telbero.android.lib.controller.Interface.ActivityInterface;

/**
 * Reports the end of its activity to the LifecycleTracker, then unregisters.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final ActivityInterface activity;

    public LifecycleCallbacks(ActivityInterface activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        // This is a reference comparison, so only the exact activity given to the constructor
        // matches.
        if (destroyed == activity) {
            // Passing null keeps the activity that the tracker already stores.
            LifecycleTracker.getInstance(null).onActivityDestroyed(destroyed);
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity created, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity started) {
    }

    @Override
    public void onActivityResumed(Activity resumed) {
    }

    @Override
    public void onActivityPaused(Activity paused) {
    }

    @Override
    public void onActivityStopped(Activity stopped) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
