/*
 * Builds the appStart command from the stored device id, the static configuration in
 * SGActivityAbstract and the launch details passed in. Each launch extra is wrapped with
 * JSONObject.wrap; wrap gives null for a value it cannot convert, and put then leaves that key out
 * of the extras.
 */
package com.telbero.android.lib.model.commands.server;

import android.os.Bundle;

import com.telbero.android.lib.controller.ApiDispatcher;
import com.telbero.android.lib.core.cache.CachedDeviceId;
import com.telbero.android.lib.core.cache.store.ResponseStoreFactory;
import com.telbero.android.lib.view.SGActivityAbstract;

import org.json.JSONObject;

/**
 * The app start: the stored device id, the app and its device, and how it was launched.
 */
public class SGappStart extends SGCommand {

    public SGappStart(SGActivityAbstract activity, String launchMode, String launchSource, String initialUrl,
                      Bundle launchExtras) {
        // When the store answers null, deviceId is sent as null, which leaves the key out of
        // params.
        CachedDeviceId deviceId = ResponseStoreFactory.getInstance(activity).getDeviceId("did", "null");
        JSONObject extras = new JSONObject();
        if (launchExtras != null) {
            for (String key : launchExtras.keySet()) {
                put(extras, key, JSONObject.wrap(launchExtras.get(key)));
            }
        }
        params("deviceId", deviceId == null ? null : deviceId.id, "appIdentifier", SGActivityAbstract.getAppIdentifier(),
                "appVersion", ApiDispatcher.getAppVersion(), "userAgent", SGActivityAbstract.getUserAgent(),
                "isTablet", SGActivityAbstract.isTablet(), "launchMode", launchMode, "launchSource", launchSource,
                "initialUrl", initialUrl, "launchExtras", extras);
    }
}
