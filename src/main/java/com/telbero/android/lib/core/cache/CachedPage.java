package com.telbero.android.lib.core.cache;

/**
 * A page of the API server as it is stored.
 */
public class CachedPage {

    public final String content;
    public final String url;
    public final String title;
    /**
     * Milliseconds the page stays readable after it is put.
     */
    public final long ttl;

    public CachedPage(String content, String url, String title, long ttl) {
        this.content = content;
        this.url = url;
        this.title = title;
        this.ttl = ttl;
    }
}
