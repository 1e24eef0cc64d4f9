/*
 * Runs the real startup path once and prints what a user would see, instead of asserting anything.
 * It starts an ApiStandIn on stubs/sample, points the app at it, and lets SGStartupPage choose the
 * phone or tablet activity. It then builds that activity from the intent the startup page started
 * and waits for a page in the main content frame. Finally it prints the page, the splash and push
 * overlay visibility, and everything the server received.
 */
package com.telbero.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import apistandin.ApiStandIn;

import com.telbero.android.app13040.R;
import com.telbero.android.lib.view.custom.dialog.ServerConfigDialog;
import com.telbero.android.view.SGActivityMain;
import com.telbero.android.view.SGActivityTablet;
import com.telbero.android.view.SGStartupPage;

import java.io.File;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app against the API stand-in and prints its screen: mvn -q test -Dtest=LaunchApp [-Dqualifiers=xlarge]. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // A qualifier such as xlarge must be set before any activity is built, so that the startup
        // page chooses the tablet activity.
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        // a device has an ANDROID_ID; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        // Port 0 lets the system pick a free port, and apiUrl then includes the chosen one.
        ApiStandIn standIn = new ApiStandIn(new File("stubs/sample")).start(0);
        ServerConfigDialog.setApiServerUrl(RuntimeEnvironment.getApplication(), standIn.apiUrl());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SGStartupPage.class);
        SGStartupPage startup = Robolectric.buildActivity(SGStartupPage.class, launcher).setup().get();
        Intent started = shadowOf(startup).getNextStartedActivity();
        // This unchecked cast is why the method suppresses warnings. If the started class is not
        // an SGActivityMain, the build on the next line fails.
        Class<? extends SGActivityMain> type =
                (Class<? extends SGActivityMain>) Class.forName(started.getComponent().getClassName());
        SGActivityMain activity = Robolectric.buildActivity(type, started).setup().get();
        boolean tablet = type == SGActivityTablet.class;
        // Phone and tablet layouts use different view ids, so every lookup below chooses its id by
        // the tablet flag.
        int content = tablet ? R.id.flMainContentTablet : R.id.flMainContentSmartphone;
        // If no page appears, waitFor throws after its 1000 rounds, and the error message lists
        // what the server received.
        StandInTestBase.waitFor(() -> StandInTestBase.shownPage(activity, content) != null);

        ShadowWebView.LoadDataWithBaseURL page = StandInTestBase.shownPage(activity, content);
        System.out.println("activity: " + type.getSimpleName());
        System.out.println("page shown in the main content frame: " + page.baseUrl + "\n" + page.data);
        System.out.println("splash screen: " + shown(activity, tablet ? R.id.sgSplashScreenContainerTablet
                : R.id.sgSplashScreenContainerSmartphone));
        System.out.println("push overlay: " + shown(activity, tablet ? R.id.sgPushOverlayContainerTablet
                : R.id.sgPushOverlayContainerSmartphone));
        System.out.print("the API server received:\n" + standIn.received());
        // This class does not extend StandInTestBase, so nothing else stops this server or frees
        // its port.
        standIn.stop();
    }

    /**
     * Only VISIBLE prints shown; both INVISIBLE and GONE print hidden. An id that is not in the
     * layout makes findViewById return null and throws here.
     */
    private static String shown(SGActivityMain activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
