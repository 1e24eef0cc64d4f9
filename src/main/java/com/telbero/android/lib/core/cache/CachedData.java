package com.telbero.android.lib.core.cache;

/**
 * A data answer of the API server as it is stored; content is the response message.
 */
public class CachedData {

    public final String requestString;
    public final int code;
    public final String requestMessage;
    public final String content;
    public final String dataRequestId;
    public final long ttl;

    /**
     * responseMessage is stored as content. The SQLite store writes the fields in a fixed order
     * that its reader depends on.
     */
    public CachedData(String requestString, int code, String requestMessage, String responseMessage,
                      String dataRequestId, long ttl) {
        this.requestString = requestString;
        this.code = code;
        this.requestMessage = requestMessage;
        this.content = responseMessage;
        this.dataRequestId = dataRequestId;
        this.ttl = ttl;
    }
}
