package com.telbero.android.lib.core.api;

/**
 * Receives the answers of the request manager. A failed download answers null bytes.
 */
public interface ResponseListener {

    /**
     * RunningRequest delivers text and JSON answers here as UTF-8 bytes.
     */
    void onBytesResponse(String id, byte[] bytes, long ttl);

    void onPageResponse(String pageId, String url, String content, boolean fromCache);

    void onDataResponse(String requestString, int code, String content, String dataRequestId);
}
