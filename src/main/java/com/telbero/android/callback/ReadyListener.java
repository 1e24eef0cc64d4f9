package com.telbero.android.callback;

/**
 * Told when the app may start talking to its API server.
 */
public interface ReadyListener {

    /**
     * Carries no state, so the listener reads whatever it needs when called.
     */
    void onReady();
}
