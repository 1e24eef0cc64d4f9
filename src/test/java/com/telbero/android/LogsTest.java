/*
 * Checks that an uncaught exception on any thread is posted to the crash log URL together with the
 * app identifier and version. It also checks that the handler installed before startup still
 * receives the exception afterwards.
 */
package com.telbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telbero.android.lib.controller.CrashHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LogsTest extends StandInTestBase {

    @Test
    public void anUncaughtExceptionIsReportedThenHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // This handler is installed before startApp, and the test expects the CrashHandler set up
        // during startup to pass exceptions on to it. The list records what reaches it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        startApp();
        CrashHandler.getInstance(RuntimeEnvironment.getApplication()).setInterfaceUrl(standIn.url() + "/applog/crash");

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join returns only after the thread has died, by which time the uncaught-exception
        // handlers have run for its exception.
        thread.join();

        assertEquals("boom", handedOn.get(0).getMessage());
        String report = standIn.logs.get(0);
        assertTrue(report, report.startsWith("/applog/crash ") && report.contains("IllegalStateException: boom")
                && report.contains("\"appIdentifier\":\"app13040\"") && report.contains("\"appVersion\":\"1.0\""));
    }
}
