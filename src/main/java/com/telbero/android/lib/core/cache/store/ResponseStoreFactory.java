/*
 * Lazily creates a single SQLite-backed response store on the application context, so no activity
 * is retained. The synchronized getter keeps two threads from creating two stores.
 */
package com.telbero.android.lib.core.cache.store;

import android.content.Context;

import com.telbero.android.lib.core.api.ResponseStore;

/**
 * Gives the app's one response store, which outlives its activities.
 */
public final class ResponseStoreFactory {

    private static ResponseStore instance;

    private ResponseStoreFactory() {
    }

    public static synchronized ResponseStore getInstance(Context context) {
        if (instance == null) {
            instance = new SQLiteResponseStore(context.getApplicationContext());
        }
        return instance;
    }
}
