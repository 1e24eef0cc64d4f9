/*
 * Builds the dataRequest command; its four strings go into params as given, and null ones are left
 * out.
 */
package com.telbero.android.lib.model.commands.server;

public class SGdataRequest extends SGCommand {

    public SGdataRequest(String keyList, String dataKey, String dataRequestId, String options) {
        params("keyList", keyList, "dataKey", dataKey, "dataRequestId", dataRequestId, "options", options);
    }
}
