package com.telbero.android.lib.core.api;

import com.telbero.android.lib.core.cache.CachedBytes;
import com.telbero.android.lib.core.cache.CachedData;
import com.telbero.android.lib.core.cache.CachedDeviceId;
import com.telbero.android.lib.core.cache.CachedPage;

/** Stores bytes, pages, data and the device id; an entry older than its ttl is not returned. */
public interface ResponseStore {

    /**
     * Null when the entry is absent or expired.
     */
    CachedBytes getCachedBytes(String key);

    void putCachedBytes(String key, CachedBytes bytes);

    CachedPage getCachedPage(String key);

    void putCachedPage(String key, CachedPage page);

    CachedData getCachedData(String key);

    void putCachedData(String key, CachedData data);

    /**
     * The scope is part of the lookup, so one key can hold a different id per scope.
     */
    CachedDeviceId getDeviceId(String key, String scope);

    void putDeviceId(String key, CachedDeviceId deviceId);
}
