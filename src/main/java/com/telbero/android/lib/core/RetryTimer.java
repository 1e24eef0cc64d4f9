/*
 * One-shot countdown bound to one request. When it finishes, it asks the api to repeat the request
 * with no further delay; ticks are ignored.
 */
package com.telbero.android.lib.core;

import android.os.CountDownTimer;

import com.telbero.android.lib.core.api.CoreApi;

/**
 * Starts a request again once its retry delay has run out.
 */
class RetryTimer extends CountDownTimer {

    private final CoreApi api;
    private final RunningRequest request;

    RetryTimer(CoreApi api, long millisInFuture, long countDownInterval, RunningRequest request) {
        super(millisInFuture, countDownInterval);
        this.api = api;
        this.request = request;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // The delay is zero because it has already elapsed in this timer.
        api.retryRequest(request, 0);
    }
}
