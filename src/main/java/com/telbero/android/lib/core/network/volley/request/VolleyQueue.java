/*
 * Holds one RequestQueue for the whole process. It is built on first use from the application
 * context, so it does not keep the first caller's activity alive; later calls ignore their
 * context.
 */
package com.telbero.android.lib.core.network.volley.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class VolleyQueue {

    private static VolleyQueue instance;

    private final RequestQueue requestQueue;

    private VolleyQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized VolleyQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueue(context.getApplicationContext());
        }
        return instance;
    }

    public void addRequest(Request<?> request) {
        requestQueue.add(request);
    }
}
