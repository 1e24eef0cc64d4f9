package com.telbero.android.lib.core.cache;

/**
 * The device id that the app start sends, stored once within its scope.
 */
public class CachedDeviceId {

    public final String id;
    /**
     * The store puts it into the key, as key:scope.
     */
    public final String scope;

    public CachedDeviceId(String id, String scope) {
        this.id = id;
        this.scope = scope;
    }
}
