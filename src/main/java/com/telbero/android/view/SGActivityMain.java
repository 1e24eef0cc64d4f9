/*
 * Prepares the shared activity base before its onCreate runs. It installs crash and validation
 * loggers and sends the installed version name to the API dispatcher. It also passes
 * push-notification ids from the current intent to the dispatcher. Subclasses call this onCreate
 * first, then set their own layout and call checkPushMessage themselves. onNewIntent repeats that
 * check when a running instance gets a notification tap. The static lastOpenedNotificationId is
 * shared by all instances in the process, so an id that was just opened is not opened again.
 */
package com.telbero.android.view;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.telbero.android.app13040.R;
import com.telbero.android.callback.ReadyListener;
import com.telbero.android.controller.provider.SGClientContentProvider;
import com.telbero.android.lib.controller.ApiDispatcher;
import com.telbero.android.lib.controller.CrashHandler;
import com.telbero.android.lib.controller.ValidationLogger;
import com.telbero.android.lib.view.SGActivityAbstract;
import com.telbero.android.lib.view.custom.dialog.BackListener;

/**
 * Concrete SGActivityAbstract instance for this application
 */
public class SGActivityMain
        extends SGActivityAbstract
        implements ReadyListener, BackListener {

    /**
     * Static, so it outlives activity recreation such as rotation; it is lost only when the
     * process ends.
     */
    private static String lastOpenedNotificationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Same tablet test as GcmIntentService and SGStartupPage, so configure gets the form
        // factor matching the activity that was launched.
        boolean isTablet = (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) && isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB) && getResources()
                .getBoolean(R.bool.isTabletApp));

        boolean debug = getResources().getBoolean(R.bool.debug);
        String appIdentifier = getResources().getString(R.string.appIdentifier);
        String apiUrl = getResources().getString(R.string.apiUrl);

        // configure must run before isDebug() is read and before super.onCreate, which rely on the
        // values set here.
        configure("testTesttest", SGClientContentProvider.getUserAgent(), "1.1.4", debug, isTablet, appIdentifier, apiUrl);

        // the CrashHandler is only registered outside debug mode
        if (!isDebug()) {
            // instance CrashHandler which implements UncaughtExceptionHandler
            crashHandler = CrashHandler.getInstance(this);
            // add the interface url
            ((CrashHandler) crashHandler).setInterfaceUrl("https://api.store.example/applog/crash");
            // set the default UncaughtExceptionHandler to the CrashHandler
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }

        // instance ValidationLogger
        validationLogger = ValidationLogger.getInstance(this);
        // add the interface url
        validationLogger.setInterfaceUrl("https://api.store.example/applog/error");
        // set the minimum immediately level
        validationLogger.setImmediateLevel(Log.ERROR);

        // Runs last, so the base class sees the configuration and loggers set up above.
        super.onCreate(savedInstanceState);
    }


    /**
     * These lifecycle overrides only delegate to the base class.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * reports this application's version to the API dispatcher
     */
    protected final void reportAppVersion() {
        // Stays null when the package lookup fails, and that null is still passed to
        // setAppVersion.
        String appVersion = null;
        PackageInfo pInfo = null;

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Gets the dispatcher here if the base class has not set it yet.
        if (apiDispatcher == null) {
            apiDispatcher = ApiDispatcher.getInstance(this);
        }

        if (apiDispatcher != null) {
            apiDispatcher.setAppVersion(appVersion);
        }

    }

    @Override
    public final void onReady() {
        // Sends the version again once the ready callback fires, as well as from the subclasses'
        // onCreate.
        reportAppVersion();
    }

    @Override
    public final void onBack() {
        // Routes the dialog's back callback into normal back-button handling.
        onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // checkPushMessage reads getIntent(), which would otherwise still return the original
        // launch intent.
        setIntent(intent);
        checkPushMessage();
    }

    /**
     * Open a push notification.
     *
     * @return true if a push notification not opened before was opened
     */
    protected final boolean checkPushMessage() {

        boolean pushMessageFound = false;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {

            String telberoAttr = extras.getString("telbero");

            if (telberoAttr != null) {
                // Example: a tap on id "A" opens it, and recreating the activity with the same
                // intent finds "A" again and skips it; a tap on "B" opens it, after which a new
                // "A" would open again, because only the last id is kept.
                if (lastOpenedNotificationId != null && telberoAttr.equals(lastOpenedNotificationId)) {
                    // notification was already opened, nothing to do
                }
                else {
                    if(isDebug()) {
                        Toast.makeText(this, "checkPushMessage => open push notification with notificationId: " + telberoAttr, Toast.LENGTH_LONG).show();
                    }
                    // The id is recorded before the dispatcher call, so a repeat of the same
                    // intent is skipped even if that call throws.
                    lastOpenedNotificationId = telberoAttr;
                    apiDispatcher.openPushNotification(telberoAttr);
                    pushMessageFound = true;
                }
            } else {
                // Reached when extras exist but have no "telbero" string, so the logged id is
                // always null here.
                Log.w(tag, "checkPushMessage => no notification found with id: " + telberoAttr);
            }
        }
        // False when there are no extras, no id, or a repeat of the last opened id.
        return pushMessageFound;
    }
}
