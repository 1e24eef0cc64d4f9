package com.telbero.android.lib.core.api;

/**
 * A started network request that can be cancelled.
 */
public interface VolleyRequestHandle {

    /**
     * RunningRequest keeps the handle so its network request can be stopped.
     */
    void cancel();
}
