package com.telbero.android.lib.model.commands.server;

import org.json.JSONException;
import org.json.JSONObject;

/** A command for the API server: {"name": class name without "SG", "params": {...}}. */
abstract class SGCommand {

    private final JSONObject params = new JSONObject();

    /** Puts the values into the params: names and values in turn. */
    final void params(Object... namesAndValues) {
        put(params, namesAndValues);
    }

    /**
     * Even slots are names and must be Strings; odd slots are values. A null value leaves the name
     * out, and a repeated name keeps the last value.
     */
    static JSONObject put(JSONObject json, Object... namesAndValues) {
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject toJsonObject() {
        try {
            // Drops the first two characters of the class name: SGsetPushToken gives
            // "setPushToken".
            return new JSONObject().put("name", getClass().getSimpleName().substring(2)).put("params", params);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
