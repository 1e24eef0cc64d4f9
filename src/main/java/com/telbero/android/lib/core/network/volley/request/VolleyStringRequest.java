/*
 * GETs a resource and keeps the raw NetworkResponse until delivery, where the Content-Type header
 * picks the listener call. Image types go to onImageResponse as bytes. Other types are decoded
 * with the header's charset, or UTF-8 when it names none, and go to onStringResponse tagged CSS,
 * JavaScript or other. The static ttlOf and reportError are shared with VolleyJsonRequest, so both
 * kinds of request report ttl and failures the same way.
 */
package com.telbero.android.lib.core.network.volley.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telbero.android.lib.core.api.ContentType;
import com.telbero.android.lib.core.api.CoreApi;
import com.telbero.android.lib.core.api.VolleyRequestHandle;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads a resource: an image answers as bytes, any other body as text with its ContentType.
 */
public class VolleyStringRequest extends Request<NetworkResponse> implements VolleyRequestHandle {

    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    private final String id;
    private final CoreApi listener;
    private final CoreApi errorListener;

    public VolleyStringRequest(int timeoutMs, int retries, String id, String url, CoreApi listener,
                               CoreApi errorListener) {
        super(Method.GET, url, null);
        this.id = id;
        this.listener = listener;
        this.errorListener = errorListener;
        setRetryPolicy(new DefaultRetryPolicy(timeoutMs, retries, 1f));
        setShouldCache(false);
    }

    /** @return the response's Cache-Control max-age in ms, or 0 */
    static long ttlOf(NetworkResponse response) {
        // String.valueOf turns a missing header into "null", which has no match, so the ttl is 0.
        // Example: "public, max-age=300" gives 300 * 1000 = 300000 ms.
        Matcher maxAge = MAX_AGE.matcher(String.valueOf(response.headers.get("Cache-Control")));
        return maxAge.find() ? Long.parseLong(maxAge.group(1)) * 1000 : 0;
    }

    /** Hands a failure on as onError with the HTTP status, or 0 when no response came. */
    static void reportError(CoreApi errorListener, String id, VolleyError error) {
        // String.valueOf(error) sends the error's toString as the message and "null" for a null
        // error.
        errorListener.onError(id, error.networkResponse != null ? error.networkResponse.statusCode : 0,
                String.valueOf(error));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, null);
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // Lower-cased with ROOT so "Image/PNG" and "text/CSS" still match. A missing header
        // becomes "null" and falls to the text branch as other.
        String type = String.valueOf(response.headers.get("Content-Type")).toLowerCase(Locale.ROOT);
        long ttl = ttlOf(response);
        if (type.startsWith("image/")) {
            listener.onImageResponse(id, response.data, ttl);
        } else {
            String text = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            // The test is contains, not equals, so "text/css; charset=utf-8", "text/javascript"
            // and "application/javascript" are all recognized; CSS is checked first.
            listener.onStringResponse(id, text, ttl, type.contains("css") ? ContentType.SG_STRING_CONTENT_TYPE_CSS
                    : type.contains("javascript") ? ContentType.SG_STRING_CONTENT_TYPE_JAVASCRIPT
                    : ContentType.SG_STRING_CONTENT_TYPE_OTHER);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        reportError(errorListener, id, error);
    }
}
