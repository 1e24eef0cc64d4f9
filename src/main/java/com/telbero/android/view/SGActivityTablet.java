/*
 * Tablet form of the main activity. It does the same work as the smartphone form, but uses the
 * tablet layout and its view ids. It calls the base setup first, fills the inherited view fields,
 * opens any push id and registers lifecycle callbacks. In debug mode it either shows the
 * server-config dialog on a fresh launch and stops there, or applies the stored server URL and
 * identifier. In every other case it ends by reporting the app version.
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
public class SGActivityTablet extends SGActivityMain implements ActivityInterface {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // SGActivityMain.onCreate has to run before the layout, because it configures the base
        // class.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_tablet_main_layout);

        // Each view id must exist in the tablet layout, or the field is left null.
        this.mainContentFrame = (FrameLayout) findViewById(R.id.flMainContentTablet);
        this.navigationBarFrame = (FrameLayout) findViewById(R.id.flNavigationBarTablet);
        this.menuBarFrame = (FrameLayout) findViewById(R.id.flMenuBarTablet);

        this.navigationAndContentContainer = (ViewGroup) findViewById(R.id.navigationBarAndContentContainerTablet);

        this.splashScreenContainer = (SGSplashScreenContainer) findViewById(R.id.sgSplashScreenContainerTablet);
        this.pushOverlayContainer = (SGPushOverlayContainer) findViewById(R.id.sgPushOverlayContainerTablet);


        // Checked only after the overlay and splash containers are assigned.
        checkPushMessage();

        // A new callback object is registered on each creation of this activity.
        getApplication().registerActivityLifecycleCallbacks(new LifecycleCallbacks(this));

        if (isDebug()) {
            // only show server config dialog if not rotating
            if (getIntSetting("show_server_config_dialog", 1) == 1 && savedInstanceState == null) {
                ServerConfigDialog dialog = new ServerConfigDialog();
                dialog.show(getSupportFragmentManager(), "SGServerConfigDialog");
                // Leaves onCreate without reporting the version while the dialog is open.
                return;
            } else {
                ServerConfigDialog.setApiServerUrl(this,
                        getStringSetting("sg_api_server_url"));
                ServerConfigDialog.setAppIdentifier(
                        getStringSetting("sg_app_identifier"));
            }
        }

        // Same final step as the smartphone form: it sends the installed version name to the
        // dispatcher.
        reportAppVersion();

    }

}
