/*
 * Singleton that turns the app start and opened pushes into API-server requests and routes the
 * batched answers that come back. Page and data entries go straight to the request manager. The
 * page id of the last appStart or openPushNotification entry is then requested, and that page's
 * answer reaches onPageResponse and is shown in the stored activity. The app version is static so
 * CrashHandler can read it without an instance. Methods that touch the activity need an earlier
 * getInstance call with a non-null activity.
 */
package com.telbero.android.lib.controller;

import android.util.Log;

import com.telbero.android.lib.core.ContentValidator;
import com.telbero.android.lib.core.CoreRequestManager;
import com.telbero.android.lib.core.api.CoreApi;
import com.telbero.android.lib.core.api.ResponseListener;
import com.telbero.android.lib.view.SGActivityAbstract;

import org.json.JSONArray;
import org.json.JSONObject;

/** Starts the app and opens pushes on the API server, and shows the pages that come back. */
public class ApiDispatcher implements ResponseListener {

    private static final String TAG = "ApiDispatcher";

    private static ApiDispatcher instance;
    private static String appVersion;

    /**
     * The latest non-null activity passed to getInstance; a null argument keeps the previous one.
     */
    private SGActivityAbstract activity;

    private ApiDispatcher() {
    }

    public static synchronized ApiDispatcher getInstance(SGActivityAbstract activity) {
        if (instance == null) {
            instance = new ApiDispatcher();
        }
        if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    /** @return the app version that the last app start reported */
    public static String getAppVersion() {
        return appVersion;
    }

    /**
     * The activity is passed on every lookup, so the request manager always gets the current one.
     */
    private CoreApi api() {
        return CoreRequestManager.getInstance(activity);
    }

    /** Keeps the app's version for the app start and posts the app start. */
    public void setAppVersion(String version) {
        appVersion = version;
        // The initial url is the launching intent's data URI as text, or null when the intent
        // carries no data.
        api().postAppStart(this, SGActivityAbstract.getApiUrl(), activity.getIntent().getDataString());
    }

    public void openPushNotification(String notificationId) {
        activity.showPushOverlay();
        api().postOpenPushNotification(this, SGActivityAbstract.getApiUrl(), notificationId);
    }

    /** Hands each answer on and asks for the page named last, so a push opened with the app start wins. */
    public void dispatchResponse(String identifier, JSONObject response, long ttl) {
        // A whole batch is dropped after logging when it is null or lacks a responses array.
        // Passing this check guarantees that the loop below has a non-null array.
        if (!ContentValidator.validateJsonContent(response)) {
            ValidationLogger.logValidationError(TAG, "invalid answer to batch " + identifier + ": ", String.valueOf(response));
            return;
        }
        CoreApi api = api();
        JSONArray responses = response.optJSONArray("responses");
        String pageToShow = null;
        for (int i = 0; i < responses.length(); i++) {
            JSONObject entry = responses.optJSONObject(i);
            // A slot that is not a JSON object gets an empty name and matches no branch.
            String name = entry == null ? "" : entry.optString("name");
            if (name.equals("appStart") || name.equals("openPushNotification")) {
                // A later entry overwrites an earlier one. For example, appStart with pageId "a"
                // followed by openPushNotification with "b" requests "b".
                pageToShow = entry.optString("pageId");
            } else if (name.equals("getPage")) {
                // Missing strings arrive as null and a missing ttl as 0.
                api.onPageResponse(entry.optString("pageId", null), entry.optString("url", null),
                        entry.optString("content"), entry.optString("title", null), entry.optLong("ttl"));
            } else if (name.equals("dataRequest")) {
                // A missing code arrives as 0.
                api.onDataResponse(entry.optInt("code"), entry.optString("keyList", null),
                        entry.optString("dataKey", null), entry.optString("request", null),
                        entry.optString("response", null), entry.optString("dataRequestId", null),
                        entry.optLong("ttl"));
            }
        }
        // The page is requested only after the loop, so getPage and dataRequest entries from the
        // same batch are handled first.
        if (pageToShow != null) {
            api.postGetPage(this, SGActivityAbstract.getApiUrl(), pageToShow);
        }
    }

    @Override
    public void onPageResponse(String pageId, String url, String content, boolean fromCache) {
        // The page id and fromCache flag are not used; every page answer is shown.
        activity.showPage(url, content);
    }

    @Override
    public void onBytesResponse(String id, byte[] bytes, long ttl) {
        // Byte and data answers are only logged here.
        Log.d(TAG, "answer to " + id + ": " + (bytes == null ? "none" : bytes.length + " bytes"));
    }

    @Override
    public void onDataResponse(String requestString, int code, String content, String dataRequestId) {
        Log.d(TAG, "data " + requestString + " (" + code + ") for request " + dataRequestId);
    }
}
