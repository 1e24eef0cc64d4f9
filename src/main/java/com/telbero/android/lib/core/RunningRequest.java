/*
 * An in-flight request: its identifier, url, body and optional page content, the time it was
 * created, the listeners waiting for its answer, and the handle of its network call. Answers fan
 * out to every listener, either as bytes or as a page. Listeners may be added while the request is
 * running.
 */
package com.telbero.android.lib.core;

import com.telbero.android.lib.core.api.ResponseListener;
import com.telbero.android.lib.core.api.VolleyRequestHandle;
import com.telbero.android.lib.model.commands.server.SGCommandsJson;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A request in progress with the listeners that wait for its answer.
 */
public class RunningRequest {

    private final String identifier;
    private final String url;
    private final JSONObject requestData;
    private final String pageContent;
    /**
     * Fixed at construction; getResponseTime measures from here.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Copy-on-write, so a listener added during a notify loop neither breaks the iteration nor
     * receives that answer.
     */
    private final List<ResponseListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null until setVolleyRequest is called.
     */
    private VolleyRequestHandle volleyRequest;

    public RunningRequest(String identifier, String url, JSONObject requestData) {
        // A request with no page content and no listener yet.
        this(identifier, url, requestData, null, null);
    }

    public RunningRequest(String identifier, String url, JSONObject requestData, String pageContent,
                          ResponseListener listener) {
        this.identifier = identifier;
        this.url = url;
        this.requestData = requestData;
        this.pageContent = pageContent;
        // A null listener is ignored.
        addListener(listener);
    }

    public void addListener(ResponseListener listener) {
        // Listeners equal to one already present are skipped, so each is answered once per notify.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Answers every listener with the response as bytes: byte[] as it is, text and JSON in UTF-8, null as null. */
    public void notifyResponse(String id, Object response, long ttl) {
        // For example, the String "ok" becomes 2 bytes, and a JSONObject is sent as its JSON text.
        byte[] bytes = response == null || response instanceof byte[]
                ? (byte[]) response : response.toString().getBytes(StandardCharsets.UTF_8);
        for (ResponseListener listener : listeners) {
            listener.onBytesResponse(id, bytes, ttl);
        }
    }

    public void notifyPageResponse(String pageId, String url, String content, boolean fromCache) {
        for (ResponseListener listener : listeners) {
            listener.onPageResponse(pageId, url, content, fromCache);
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returned as Object although it is always the JSONObject given to the constructor.
     */
    public Object getRequestData() {
        return requestData;
    }

    public String getPageContent() {
        return pageContent;
    }

    /**
     * Recomputed on every call, so the value grows until the answer is handled.
     */
    public long getResponseTime() {
        return System.currentTimeMillis() - startTime;
    }

    public boolean isBufferedRequest() {
        // True only when the body is an SGCommandsJson, the type of the request manager's command
        // buffer.
        return requestData instanceof SGCommandsJson;
    }

    public VolleyRequestHandle getVolleyRequest() {
        return volleyRequest;
    }

    public void setVolleyRequest(VolleyRequestHandle volleyRequest) {
        this.volleyRequest = volleyRequest;
    }
}
