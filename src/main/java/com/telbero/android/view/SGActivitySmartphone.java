/*
 * Smartphone form of the main activity. After SGActivityMain configures the base, it inflates the
 * smartphone layout and stores its frames and containers in the inherited fields. It then opens
 * any push id found in the launch intent and registers lifecycle callbacks. In debug mode, a fresh
 * launch with the server-config setting at 1 shows the config dialog and returns early. Otherwise
 * the stored server URL and app identifier are applied before the version report.
 */
package com.telbero.android.view;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telbero.android.app13040.R;
import com.telbero.android.lib.controller.Interface.ActivityInterface;
import com.telbero.android.lib.controller.LifecycleCallbacks;
import com.telbero.android.lib.view.custom.dialog.ServerConfigDialog;
import com.telbero.android.lib.view.custom.container.SGPushOverlayContainer;
import com.telbero.android.lib.view.custom.container.SGSplashScreenContainer;

/**
 * Concrete SGActivityAbstract instance for this application
 */
public class SGActivitySmartphone extends SGActivityMain implements ActivityInterface {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must come first, because the configuration and loggers are set up in
        // SGActivityMain.onCreate.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_smartphone_main_layout);

        // These lookups need the layout set just above and use ids from the smartphone layout.
        this.mainContentFrame = (FrameLayout) findViewById(R.id.flMainContentSmartphone);
        this.navigationBarFrame = (FrameLayout) findViewById(R.id.flNavigationBarSmartphone);
        this.menuBarFrame = (FrameLayout) findViewById(R.id.flMenuBarSmartphone);

        this.navigationAndContentContainer = (ViewGroup) findViewById(R.id.navigationBarAndContentContainerSmartphone);

        this.splashScreenContainer = (SGSplashScreenContainer) findViewById(R.id.sgSplashScreenContainerSmartphone);
        this.pushOverlayContainer = (SGPushOverlayContainer) findViewById(R.id.sgPushOverlayContainerSmartphone);


        // Runs after the containers are set, so the push overlay can exist when the dispatcher
        // opens the notification.
        checkPushMessage();

        // Runs on every creation, including recreation after rotation.
        getApplication().registerActivityLifecycleCallbacks(new LifecycleCallbacks(this));


        if (isDebug()) {
            // only show server config dialog if not rotating
            if (getIntSetting("show_server_config_dialog", 1) == 1 && savedInstanceState == null) {
                ServerConfigDialog dialog = new ServerConfigDialog();
                dialog.show(getSupportFragmentManager(), "SGServerConfigDialog");
                // Returning here skips reportAppVersion for this launch.
                return;
            } else {
                ServerConfigDialog.setApiServerUrl(this,
                        getStringSetting("sg_api_server_url"));
                ServerConfigDialog.setAppIdentifier(
                        getStringSetting("sg_app_identifier"));
            }
        }

        // Reached outside debug mode or after the stored server settings are applied.
        reportAppVersion();
    }

}
