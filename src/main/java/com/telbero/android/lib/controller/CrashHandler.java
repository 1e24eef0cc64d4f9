/*
 * Singleton uncaught-exception handler. It posts the stack trace, app identifier and app version
 * as one JSON object to its interface url, then passes the exception on to the handler that was
 * the default when the instance was first created. The post runs on its own thread, and the
 * crashing thread waits at most three seconds for it.
 */
package com.telbero.android.lib.controller;

import android.content.Context;

import com.telbero.android.lib.view.SGActivityAbstract;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Reports each uncaught exception to its interface url, then hands it to the previous handler. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final int POST_WAIT_MILLIS = 3000;

    private static CrashHandler instance;

    private final Thread.UncaughtExceptionHandler previousHandler;
    private String interfaceUrl;

    private CrashHandler() {
        // Captured only once, at the first getInstance call.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static synchronized CrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void setInterfaceUrl(String interfaceUrl) {
        this.interfaceUrl = interfaceUrl;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        try {
            // The join bounds the wait, so a slow or unreachable server delays the crash by at
            // most POST_WAIT_MILLIS. A failed post is only logged by the posting thread.
            ValidationLogger.post(interfaceUrl, "stackTrace", stackTrace.toString(),
                    "appIdentifier", SGActivityAbstract.getAppIdentifier(),
                    "appVersion", ApiDispatcher.getAppVersion()).join(POST_WAIT_MILLIS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the exception is still passed on below.
            Thread.currentThread().interrupt();
        }
        // When no default handler existed, the exception stops here.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
