package com.telbero.android.lib.core.network.volley.command;

import org.json.JSONObject;

/**
 * A batch of commands for the API server and the id that its answer is reported under.
 */
public class JsonRequestCommand {

    /**
     * Package-private: read only by CommandQueue when the batch is posted.
     */
    final String id;
    final JSONObject json;

    public JsonRequestCommand(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }
}
