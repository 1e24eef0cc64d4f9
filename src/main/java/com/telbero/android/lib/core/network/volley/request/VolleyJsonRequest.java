/*
 * Sends a JSON object as the POST body and parses the reply into a JSONObject. The reply goes to
 * listener.onJsonResponse together with the max-age read from Cache-Control. Volley calls
 * parseNetworkResponse on its worker thread and deliverResponse afterwards, so the first writes
 * ttl and the second reads it. Failures go to errorListener.onError through VolleyStringRequest's
 * shared helper, and so does an unparsable body.
 */
package com.telbero.android.lib.core.network.volley.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telbero.android.lib.core.api.CoreApi;
import com.telbero.android.lib.core.api.VolleyRequestHandle;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON body and answers the JSON that comes back.
 */
public class VolleyJsonRequest extends Request<JSONObject> implements VolleyRequestHandle {

    private final String id;
    private final JSONObject json;
    private final CoreApi listener;
    private final CoreApi errorListener;
    /**
     * Volatile because the parsing thread writes it and the delivering thread reads it.
     */
    private volatile long ttl;

    public VolleyJsonRequest(int timeoutMs, int retries, String id, String url, JSONObject json,
                             CoreApi listener, CoreApi errorListener) {
        // No Volley error listener is passed; errors reach errorListener only through the
        // deliverError override.
        super(Method.POST, url, null);
        this.id = id;
        this.json = json;
        this.listener = listener;
        this.errorListener = errorListener;
        setRetryPolicy(new DefaultRetryPolicy(timeoutMs, retries, 1f));
        // With caching off, every batch is actually posted and never answered from the cache.
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            ttl = VolleyStringRequest.ttlOf(response);
            // The cache entry is null because the request is not cached.
            return Response.success(new JSONObject(new String(response.data, StandardCharsets.UTF_8)), null);
        } catch (JSONException e) {
            // A body that is not a JSON object becomes a ParseError. It is reported through
            // deliverError with status 0, since a ParseError built from an exception carries no
            // networkResponse.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onJsonResponse(id, response, ttl);
    }

    @Override
    public void deliverError(VolleyError error) {
        VolleyStringRequest.reportError(errorListener, id, error);
    }
}
