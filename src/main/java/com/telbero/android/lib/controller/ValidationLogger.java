/*
 * Writes validation errors to logcat and can also post them as JSON to an interface url on a
 * background thread. The static post helper is shared with CrashHandler, which joins the returned
 * thread. An error is posted only when getInstance has created the singleton, an interface url is
 * set, and the immediate level is at or below Log.ERROR.
 */
package com.telbero.android.lib.controller;

import android.content.Context;
import android.util.Log;

import com.telbero.android.lib.view.SGActivityAbstract;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logs validation errors and, from the immediate level up, posts them to its interface url.
 */
public class ValidationLogger {

    private static final String TAG = "ValidationLogger";
    private static final int TIMEOUT_MILLIS = 5000;

    private static ValidationLogger instance;

    private String interfaceUrl;
    /**
     * The default Log.ASSERT (7) is above Log.ERROR (6), so nothing is posted until the level is
     * lowered to ERROR or below.
     */
    private int immediateLevel = Log.ASSERT;

    private ValidationLogger() {
    }

    public static synchronized ValidationLogger getInstance(Context context) {
        if (instance == null) {
            instance = new ValidationLogger();
        }
        return instance;
    }

    public void setInterfaceUrl(String interfaceUrl) {
        this.interfaceUrl = interfaceUrl;
    }

    public void setImmediateLevel(int immediateLevel) {
        this.immediateLevel = immediateLevel;
    }

    public static void logValidationError(String tag, String message, String data) {
        Log.e(tag, message + data);
        // The static field is read once into a local. Before getInstance has run, it is null and
        // the error is only logged.
        ValidationLogger logger = instance;
        // Worked example: after setImmediateLevel(Log.WARN), which is 5, the check 6 >= 5 holds
        // and the error is posted.
        if (logger != null && logger.interfaceUrl != null && Log.ERROR >= logger.immediateLevel) {
            post(logger.interfaceUrl, "tag", tag, "message", message, "data", data,
                    "appIdentifier", SGActivityAbstract.getAppIdentifier());
        }
    }

    /** Posts the names and values, in turn, as one JSON object to the url on a thread of its own. */
    static Thread post(final String url, String... namesAndValues) {
        // Insertion order is kept in the JSON. A repeated name keeps its first position but takes
        // the later value.
        Map<String, String> values = new LinkedHashMap<>();
        // Names and values must come in pairs; an odd count throws ArrayIndexOutOfBoundsException
        // before any thread starts.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        // The body is built on the caller's thread, so only the network work runs on the new
        // thread.
        final byte[] body = new JSONObject(values).toString().getBytes(StandardCharsets.UTF_8);
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Connecting and reading are each limited to five seconds.
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Enabling output makes HttpURLConnection send a POST instead of a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // Reading the response code sends the request and waits for the status.
                Log.d(TAG, "posted to " + url + ": " + connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                Log.w(TAG, "could not post to " + url, e);
            }
        });
        thread.start();
        return thread;
    }
}
