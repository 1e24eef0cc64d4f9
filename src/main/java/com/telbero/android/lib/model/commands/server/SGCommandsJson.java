/*
 * Is itself the JSON body of a batch. The constructor puts the app identifier and the live
 * commands array into this object, so each addSGCommand shows up in the serialized body without
 * another put. The listener, url and identifier travel with the batch but are not part of its
 * JSON.
 */
package com.telbero.android.lib.model.commands.server;

import com.telbero.android.lib.core.api.ResponseListener;
import com.telbero.android.lib.view.SGActivityAbstract;

import org.json.JSONArray;
import org.json.JSONObject;

/** A batch of commands: {"appIdentifier": ..., "commands": [...]}, with its listener, url and id. */
public class SGCommandsJson extends JSONObject {

    private final JSONArray commands = new JSONArray();
    private ResponseListener onRequestFinishedListener;
    private String url;
    private String identifier;

    public SGCommandsJson(SGActivityAbstract activity) {
        // The app identifier is read when the batch is built, so a later change in the server
        // config does not reach a batch that already exists.
        SGCommand.put(this, "appIdentifier", SGActivityAbstract.getAppIdentifier(), "commands", commands);
    }

    public void addSGCommand(JSONObject command) {
        // Commands are serialized in the order they are added.
        commands.put(command);
    }

    public boolean isEmpty() {
        return commands.length() == 0;
    }

    public int getCommandListLength() {
        return commands.length();
    }

    public ResponseListener getOnRequestFinishedListener() {
        return onRequestFinishedListener;
    }

    public void setOnRequestFinishedListener(ResponseListener onRequestFinishedListener) {
        this.onRequestFinishedListener = onRequestFinishedListener;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
