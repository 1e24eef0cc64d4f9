/*
 * Turns each GCM intent into a system notification, working on the IntentService worker thread. It
 * reads the message type: send errors are logged, deleted-message notices are dropped, and
 * ordinary messages whose extras carry a "telbero" string produce a notification. Tapping that
 * notification opens the tablet or smartphone main activity with the same string as its only
 * extra. At the end it completes the wakeful intent, so the wake lock held for this intent by the
 * wakeful receiver is released.
 */
package com.telbero.android.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telbero.android.app13040.R;
import com.telbero.android.lib.logging.Loggable;
import com.telbero.android.view.SGActivitySmartphone;
import com.telbero.android.view.SGActivityTablet;

/**
 * Shows a system notification for each GCM push that carries a "telbero" extra, and opens the
 * matching main activity when it is tapped.
 */
public class GcmIntentService extends IntentService implements Loggable {

    /**
     * Fetched again for every ordinary message instead of once per service instance.
     */
    private NotificationManager notificationManager;
    /**
     * Recomputed for every ordinary message, so it follows the current configuration.
     */
    private boolean isTablet;
    private String tag = getClass().getSimpleName();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e(tag, "PushMessageType : Error");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // deleted messages are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Tablet only when the screen is large or xlarge, the API level is at least
                // Honeycomb and the isTabletApp resource is true; SGStartupPage uses the same
                // test, so a tap opens the same activity the launcher path would.
                isTablet =
                        (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                                && getResources().getBoolean(R.bool.isTabletApp);

                notificationManager = (NotificationManager) this
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                // The "telbero" extra is both the notification tag and, through its hash, the id.
                // A repeated id replaces the shown notification instead of adding a new one.
                String notificationId = extras.getString("telbero");

                if (notificationId != null) {
                    String title = extras.getString("title");
                    String text = extras.getString("text");

                    // Only the id reaches the activity; title and text are shown in the
                    // notification but not forwarded.
                    Bundle dataBundle = new Bundle();
                    dataBundle.putString("telbero", notificationId);

                    Intent initialIntent;

                    if (isTablet) {
                        initialIntent = new Intent(this, SGActivityTablet.class);
                    } else {
                        initialIntent = new Intent(this, SGActivitySmartphone.class);
                    }

                    initialIntent.putExtras(dataBundle);
                    // With CLEAR_TOP and SINGLE_TOP, a running main activity is reused and gets
                    // the intent through onNewIntent, which calls checkPushMessage again.
                    initialIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // The request code is the id's hash, so different ids get separate
                    // PendingIntents; UPDATE_CURRENT refreshes the extras for a repeated id, and
                    // ONE_SHOT lets each one fire once.
                    PendingIntent pendingIntent = PendingIntent
                            .getActivity(this, notificationId.hashCode(), initialIntent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(
                            this).setSmallIcon(R.drawable.telbero_icon)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true);

                    builder.setContentIntent(pendingIntent);
                    // The notification is keyed by the tag and hash pair, so a later push with the
                    // same "telbero" value replaces this one.
                    notificationManager.notify(notificationId, notificationId.hashCode(),
                            builder.build());
                } else {
                    Log.w(tag, "can not perform sendNotificationTest() => notificationId is null.");
                }
            }
        }
        // Reached on the error, deleted and missing-id paths as well, not only after a
        // notification is posted.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
