package com.telbero.android.lib.core.cache;

/**
 * A downloaded resource as it is stored.
 */
public class CachedBytes {

    public final byte[] bytes;
    /**
     * The ttl as stored, in ms, not the time left.
     */
    public final long ttl;

    public CachedBytes(byte[] bytes, long ttl) {
        this.bytes = bytes;
        this.ttl = ttl;
    }
}
