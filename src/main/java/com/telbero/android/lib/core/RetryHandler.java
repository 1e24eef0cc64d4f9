/*
 * Singleton that counts failed attempts per running request and decides whether to retry. For each
 * retry it asks the request manager, looked up with the latest non-null activity, to repeat the
 * request after a delay that grows with the attempt count.
 */
package com.telbero.android.lib.core;

import com.telbero.android.lib.view.SGActivityAbstract;

import java.util.HashMap;
import java.util.Map;

/** Retries server errors, timeouts (0) and invalid content (200) up to MAX_RETRIES times, each later. */
public class RetryHandler {

    static final int MAX_RETRIES = 3;
    static final int RETRY_DELAY_MILLIS = 1000;

    private static RetryHandler instance;

    private SGActivityAbstract activity;
    /**
     * Keyed by the request object. RunningRequest defines no equals, so each instance is counted
     * on its own.
     */
    private final Map<RunningRequest, Integer> retries = new HashMap<>();

    private RetryHandler() {
    }

    public static synchronized RetryHandler getInstance(SGActivityAbstract activity) {
        if (instance == null) {
            instance = new RetryHandler();
        }
        if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    /** @return true when a retry of the request is scheduled */
    public synchronized boolean shouldRetry(int httpStatusCode, RunningRequest request, long now) {
        // Client errors such as 404 are not retried; only 0, 200 and codes of 500 or above are.
        boolean retryable = httpStatusCode == 0 || httpStatusCode == 200 || httpStatusCode >= 500;
        Integer done = retries.get(request);
        // Worked example: the first failure gives attempt 1 and a 1000 ms delay, then 2000 and
        // 3000. The fourth call gives attempt 4, which exceeds MAX_RETRIES, so the count is
        // dropped and false is returned.
        int attempt = done == null ? 1 : done + 1;
        if (!retryable || attempt > MAX_RETRIES) {
            // Dropping the entry means a later failure of the same request starts counting at 1
            // again.
            retries.remove(request);
            return false;
        }
        retries.put(request, attempt);
        CoreRequestManager.getInstance(activity).retryRequest(request, attempt * RETRY_DELAY_MILLIS);
        return true;
    }

    public synchronized void removeRequest(RunningRequest request) {
        retries.remove(request);
    }

    public synchronized void clearAll() {
        retries.clear();
    }
}
