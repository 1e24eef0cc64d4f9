/*
 * Feeds GCM-style push broadcasts through the app's receiver and GcmIntentService and checks the
 * notifications that result. It then opens the smartphone activity from push intents.
 * Notifications are keyed by the telbero extra, so a repeated id replaces the earlier one, while
 * error, deletion and id-less messages post nothing. An opened push is expected to go out in the
 * same batch as appStart, to be ignored when the same id arrives again, and to show its page.
 */
package com.telbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;

import com.telbero.android.app13040.R;
import com.telbero.android.lib.view.SGActivityAbstract;
import com.telbero.android.push.GcmIntentService;
import com.telbero.android.view.SGActivitySmartphone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends StandInTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the system notification manager is shared by all tests in the class to count
     * and read posted notifications.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Builds the broadcast in the form GCM delivers it, with the id in the telbero extra. A null
     * id keeps the key but stores a null value.
     */
    private static Intent push(String id, String text) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("telbero", id)
                .putExtra("title", "Store").putExtra("text", text);
    }

    /** Broadcasts the push as GCM does and runs the service that the receiver starts, until it lets go of its wake lock. */
    private void deliver(Intent push) {
        app.sendBroadcast(push);
        idle(0);
        // The receiver is expected to start the service rather than do the work itself, and the
        // shadow application records that start.
        Intent started = shadowOf(app).getNextStartedService();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Runs onStartCommand with flags 0 and start id 1, as the system would for a first start.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        waitFor(() -> !wakeLock.isHeld());
    }

    @Test
    public void aPushShowsANotificationThatOpensTheMainActivity() throws Exception {
        deliver(push("p1", "Half price"));

        // The notification is looked up by tag p1 and id p1.hashCode(), the pair the service is
        // expected to post under.
        Notification notification = notifications.getNotification("p1", "p1".hashCode());
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent records an activity start on the shadow application, where it
        // is read back.
        notification.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(SGActivitySmartphone.class.getName(), tapped.getComponent().getClassName());
        assertEquals("p1", tapped.getStringExtra("telbero"));
        // Masking with both flags checks that both are set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                tapped.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Test
    public void aRepeatedIdReplacesItsNotification() {
        deliver(push("p1", "first"));
        deliver(push("p1", "second"));
        deliver(push("p2", "other"));

        // Two notifications result: p1 posted twice under the same tag and id counts once, plus
        // p2.
        assertEquals(2, notifications.size());
        assertEquals("second", notifications.getNotification("p1", "p1".hashCode()).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void errorsDeletionsAndPushesWithoutIdShowNothing() {
        deliver(push("p1", "error").putExtra("message_type", "send_error"));
        deliver(push("p2", "deleted").putExtra("message_type", "deleted_messages"));
        deliver(push(null, "no id"));

        assertEquals(0, notifications.size());
    }

    @Test
    public void anOpenedPushGoesOutWithTheAppStartAndItsPageIsShownOnce() throws Exception {
        write("offer.html", "<p>offer</p>");
        write("sale.html", "<p>sale</p>");
        // An intent carrying the telbero extra, like one from a tapped notification.
        Intent opened = new Intent(app, SGActivitySmartphone.class).putExtra("telbero", "offer");
        ActivityController<SGActivitySmartphone> controller = Robolectric.buildActivity(SGActivitySmartphone.class, opened).setup();
        SGActivitySmartphone activity = controller.get();
        View overlay = activity.findViewById(R.id.sgPushOverlayContainerSmartphone);
        // The overlay is visible while the push page loads and should be gone once the page is
        // shown.
        assertEquals(View.VISIBLE, overlay.getVisibility());

        waitFor(() -> shownPage(activity, R.id.flMainContentSmartphone) != null);
        assertEquals("<p>offer</p>", shownPage(activity, R.id.flMainContentSmartphone).data);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(standIn.received().startsWith("batch: appStart"));
        // Batch 0 holds appStart first and openPushNotification second.
        assertEquals("openPushNotification", standIn.batches.get(0).getJSONObject(1).getString("name"));

        // Delivering the same id again sends nothing: after a second of looper time the count
        // stays at the two batches the first open produced.
        controller.newIntent(new Intent(opened));
        idle(1000);
        assertEquals(2, standIn.batches.size());

        // A new id is sent as the first command of batch 2 and saved as sg_last_opened_push.
        controller.newIntent(new Intent(opened).putExtra("telbero", "sale"));
        waitFor(() -> shownPage(activity, R.id.flMainContentSmartphone).data.equals("<p>sale</p>"));
        assertEquals("{\"notificationId\":\"sale\"}", standIn.batches.get(2).getJSONObject(0).getString("params"));
        assertEquals("sale", SGActivityAbstract.getSettings(app).getString("sg_last_opened_push", null));
    }
}
