/*
 * Base class for the Robolectric tests. Before each test it resets the app's static state, copies
 * start.html and style.css from stubs/sample into a new temporary folder, serves that folder with
 * an ApiStandIn on a free port, and points ServerConfigDialog at it. After each test it stops the
 * server and resets again. The static current field lets the static waitFor include the running
 * test's received log in its timeout message. waitFor and idle advance the paused main looper and
 * sleep briefly, so that replies from the server, handled on other threads, can come in between
 * rounds.
 */
package com.telbero.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import apistandin.ApiStandIn;

import com.android.volley.RequestQueue;
import com.telbero.android.lib.controller.ApiDispatcher;
import com.telbero.android.lib.controller.CrashHandler;
import com.telbero.android.lib.controller.LifecycleTracker;
import com.telbero.android.lib.controller.PushTracker;
import com.telbero.android.lib.controller.ValidationLogger;
import com.telbero.android.lib.core.api.CoreApi;
import com.telbero.android.lib.core.api.ResponseListener;
import com.telbero.android.app13040.R;
import com.telbero.android.lib.core.ContentValidator;
import com.telbero.android.lib.core.CoreRequestManager;
import com.telbero.android.lib.core.RetryHandler;
import com.telbero.android.lib.core.cache.store.ResponseStoreFactory;
import com.telbero.android.lib.core.network.volley.command.CommandQueue;
import com.telbero.android.lib.core.network.volley.request.VolleyQueue;
import com.telbero.android.lib.view.SGActivityAbstract;
import com.telbero.android.lib.view.custom.dialog.ServerConfigDialog;
import com.telbero.android.view.SGActivityMain;
import com.telbero.android.view.SGActivitySmartphone;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the API stand-in on the sample folder for each test, with the app as a new process finds it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    /**
     * The temporary folder the server serves; tests add files to it with write before requesting
     * them.
     */
    protected File folder;
    protected ApiStandIn standIn;
    /**
     * Set after the server starts, and left pointing at the last instance after a test ends.
     */
    static StandInTestBase current;

    @Before
    public void startStandIn() throws Exception {
        // Resetting here as well as after each test clears state left behind by classes that do
        // not extend this one, such as LaunchApp.
        resetApp();
        folder = Files.createTempDirectory("standin").toFile();
        for (String name : new String[]{"start.html", "style.css"}) {
            // Files.copy throws if the target exists, which cannot happen in a folder created on
            // the previous line.
            Files.copy(Paths.get("stubs/sample", name), folder.toPath().resolve(name));
        }
        standIn = new ApiStandIn(folder).start(0);
        current = this;
        // This must come after resetApp, because resetApp clears apiServerUrl.
        ServerConfigDialog.setApiServerUrl(RuntimeEnvironment.getApplication(), standIn.apiUrl());
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.stop();
        // resetApp also stops the Volley request queue, which ends any request still running after
        // the server has gone.
        resetApp();
    }

    /** Forgets the app's singletons and stops its request queue, as the end of its process would. */
    static void resetApp() throws ReflectiveOperationException {
        // The old instance is kept so that its RequestQueue can be stopped; otherwise its
        // dispatcher threads would keep running into the next test.
        Object volleyQueue = setStatic(VolleyQueue.class, "instance", null);
        if (volleyQueue != null) {
            Field queue = VolleyQueue.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(volleyQueue)).stop();
        }
        for (Class<?> singleton : new Class<?>[]{CoreRequestManager.class, ApiDispatcher.class, CommandQueue.class,
                RetryHandler.class, ContentValidator.class, LifecycleTracker.class, PushTracker.class,
                ValidationLogger.class, CrashHandler.class, ResponseStoreFactory.class}) {
            // Each listed class must declare a static field named instance; otherwise
            // getDeclaredField throws and the test setup fails.
            setStatic(singleton, "instance", null);
        }
        setStatic(ServerConfigDialog.class, "apiServerUrl", null);
        setStatic(ServerConfigDialog.class, "appIdentifier", null);
        setStatic(SGActivityMain.class, "lastOpenedNotificationId", null);
        // Only a CrashHandler is removed as the default handler; any other default handler is left
        // in place.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /**
     * Reads the old value before writing the new one and returns it, so callers can clean up what
     * they replaced. setAccessible lets this reach private fields.
     */
    private static Object setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /** @return the request manager of a phone activity that has shown its start page */
    protected CoreApi startApp() {
        // setup runs the full lifecycle, which makes the activity send appStart and request its
        // start page.
        SGActivitySmartphone activity = Robolectric.buildActivity(SGActivitySmartphone.class).setup().get();
        waitFor(() -> shownPage(activity, R.id.flMainContentSmartphone) != null);
        // Clearing after the start page loads means tests count only the traffic their own steps
        // cause.
        standIn.batches.clear();
        standIn.gets.clear();
        return CoreRequestManager.getInstance(activity);
    }

    protected void write(String name, String content) throws IOException {
        Files.write(folder.toPath().resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, its timers and the answers that come back, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Allows up to 1000 rounds, each with 50 ms of looper time and a 10 ms sleep, so about 50
        // s of looper time and at least 10 s of real time, before failing with what the server
        // received.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out; received:\n" + (current == null ? "" : current.standIn.received()));
            }
            idle(50);
        }
    }

    /** Runs the main looper for the given time, letting network answers come in. */
    public static void idle(long millis) {
        // idleFor moves the paused looper's clock forward and runs every task that falls due;
        // idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            // The sleep gives network threads real time to deliver answers, which the next round
            // of looper time then processes.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** @return the page that the activity shows, or null */
    public static ShadowWebView.LoadDataWithBaseURL shownPage(SGActivityAbstract activity, int mainContentId) {
        // The page is expected as a WebView in the frame's first child slot, and an empty frame
        // gives null. A child that is not a WebView throws ClassCastException.
        WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(mainContentId)).getChildAt(0);
        // getLastLoadDataWithBaseURL stays null until a page has been loaded into the WebView.
        return webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    /** @return each command received, in order, as name + params */
    protected List<JSONObject> commands() {
        List<JSONObject> commands = new ArrayList<>();
        for (JSONArray batch : standIn.batches) {
            for (int i = 0; i < batch.length(); i++) {
                // optJSONObject gives null for an element that is not an object, so such entries
                // appear in the list as null.
                commands.add(batch.optJSONObject(i));
            }
        }
        return commands;
    }

    /** Records what the request manager answers. */
    static class Answers implements ResponseListener {
        /**
         * Each list holds one formatted line per callback, in the order the calls arrived.
         */
        final List<String> bytes = new ArrayList<>();
        final List<String> pages = new ArrayList<>();
        final List<String> data = new ArrayList<>();

        @Override
        public void onBytesResponse(String id, byte[] answer, long ttl) {
            // A failed fetch arrives with null bytes and is recorded as id=null, which tests
            // compare as text.
            bytes.add(id + "=" + (answer == null ? null : new String(answer, StandardCharsets.UTF_8)));
        }

        @Override
        public void onPageResponse(String pageId, String url, String content, boolean fromCache) {
            pages.add(pageId + (fromCache ? " from the store: " : ": ") + content);
        }

        @Override
        public void onDataResponse(String requestString, int code, String content, String dataRequestId) {
            data.add(requestString + " " + code + " " + dataRequestId + ": " + content);
        }
    }
}
