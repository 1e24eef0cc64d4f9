/*
 * Sends a command batch as one JSON POST through the shared Volley queue, with the request manager
 * as listener for both outcomes. enqueue looks up the manager and the queue with the activity last
 * passed to getInstance.
 */
package com.telbero.android.lib.core.network.volley.command;

import com.android.volley.VolleyError;
import com.telbero.android.lib.core.CoreRequestManager;
import com.telbero.android.lib.core.api.CoreApi;
import com.telbero.android.lib.core.network.volley.request.VolleyJsonRequest;
import com.telbero.android.lib.core.network.volley.request.VolleyQueue;
import com.telbero.android.lib.view.SGActivityAbstract;

/** Posts each batch to the API url; a failure answers null to onJsonResponse, releasing the buffer. */
public class CommandQueue {

    private static final int TIMEOUT_MILLIS = 2500;

    private static CommandQueue instance;

    private SGActivityAbstract activity;

    private CommandQueue() {
    }

    public static synchronized CommandQueue getInstance(SGActivityAbstract activity) {
        if (instance == null) {
            instance = new CommandQueue();
        }
        // A null activity keeps the one stored before, so callers without an activity still reach
        // the same queue and manager.
        if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    public void enqueue(final JsonRequestCommand command) {
        final CoreApi api = CoreRequestManager.getInstance(activity);
        // Zero retries means a single attempt: a batch with no answer within 2500 ms fails and is
        // not posted again.
        VolleyQueue.getInstance(activity).addRequest(new VolleyJsonRequest(TIMEOUT_MILLIS, 0, command.id,
                SGActivityAbstract.getApiUrl(), command.json, api, api) {
            @Override
            public void deliverError(VolleyError error) {
                // Replaces the onError report of VolleyJsonRequest, so the status and error text
                // are dropped and the null answer goes with ttl 0.
                api.onJsonResponse(command.id, null, 0);
            }
        });
    }
}
