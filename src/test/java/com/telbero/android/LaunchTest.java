/*
 * Checks launch behaviour against the server set up by StandInTestBase. The tests cover which main
 * activity the launcher page opens for each screen size, and that a first start shows the splash
 * and then the start page after sending appStart and getPage. They also check that the device id
 * stored on the first start is sent again after ANDROID_ID changes, and that destroying the
 * activity drops a request still in flight.
 */
package com.telbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.telbero.android.app13040.R;
import com.telbero.android.view.SGActivitySmartphone;
import com.telbero.android.view.SGActivityTablet;
import com.telbero.android.view.SGStartupPage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends StandInTestBase {

    @Test
    public void launcherOpensThePhoneOrTabletActivity() {
        // With the default qualifiers the screen is not xlarge, so the phone activity is expected,
        // and the startup page finishes itself after starting it.
        SGStartupPage startup = Robolectric.buildActivity(SGStartupPage.class).setup().get();
        Intent started = shadowOf(startup).getNextStartedActivity();
        assertEquals(SGActivitySmartphone.class.getName(), started.getComponent().getClassName());
        assertTrue(startup.isFinishing());

        // The new qualifier only affects activities built afterwards, which is why a second
        // startup page is built.
        RuntimeEnvironment.setQualifiers("xlarge");
        startup = Robolectric.buildActivity(SGStartupPage.class).setup().get();
        assertEquals(SGActivityTablet.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startShowsTheStartPage() throws Exception {
        SGActivitySmartphone activity = Robolectric.buildActivity(SGActivitySmartphone.class).setup().get();
        // The splash is checked right after setup, before any looper time passes and before any
        // server answer is handled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sgSplashScreenContainerSmartphone).getVisibility());

        waitFor(() -> shownPage(activity, R.id.flMainContentSmartphone) != null);

        assertTrue(shownPage(activity, R.id.flMainContentSmartphone).data.contains("Welcome to the store"));
        assertEquals(View.GONE, activity.findViewById(R.id.sgSplashScreenContainerSmartphone).getVisibility());
        // commands flattens all batches in arrival order, so index 0 is the first command sent and
        // index 1 the one after it.
        JSONObject appStart = commands().get(0);
        assertEquals("appStart", appStart.getString("name"));
        assertEquals("1.0", appStart.getJSONObject("params").getString("appVersion"));
        assertEquals("app13040", appStart.getJSONObject("params").getString("appIdentifier"));
        assertEquals("getPage", commands().get(1).getString("name"));
    }

    @Test
    public void laterStartsSendTheStoredDeviceId() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "first-id");
        ActivityController<SGActivitySmartphone> first = Robolectric.buildActivity(SGActivitySmartphone.class).setup();
        // Two commands, appStart and getPage, mark a completed first start before that activity is
        // destroyed.
        waitFor(() -> commands().size() == 2);
        first.destroy();

        // Changing ANDROID_ID before the second start shows the id is not read from the system
        // again: the appStart at index 2 still carries first-id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "other-id");
        Robolectric.buildActivity(SGActivitySmartphone.class).setup();
        waitFor(() -> commands().size() == 3);

        assertEquals("first-id", commands().get(0).getJSONObject("params").getString("deviceId"));
        assertEquals("appStart", commands().get(2).getString("name"));
        assertEquals("first-id", commands().get(2).getJSONObject("params").getString("deviceId"));
    }

    @Test
    public void destroyCancelsTheRunningRequests() {
        ActivityController<SGActivitySmartphone> controller = Robolectric.buildActivity(SGActivitySmartphone.class).setup();
        Answers answers = new Answers();
        // This file request goes straight through the request manager, and nothing waits for it
        // before destroy.
        com.telbero.android.lib.core.CoreRequestManager.getInstance(controller.get()).requestUrl(answers, standIn.url() + "/style.css");

        controller.destroy();
        // The request gets a second of looper time. The expected empty lists mean that neither a
        // batch nor the file answer arrived after destroy.
        idle(1000);

        assertEquals(0, standIn.batches.size());
        assertEquals(0, answers.bytes.size());
    }
}
