/*
 * Base activity for the lib's apps. It holds the lib-wide configuration and launch details in
 * static fields, so commands and requests can read them without an activity, and it shows server
 * pages in a WebView. A subclass calls configure before onCreate. onCreate then records how this
 * launch happened and creates the request manager and the dispatcher for this activity. getApiUrl
 * and getAppIdentifier prefer the values chosen in ServerConfigDialog over the configured ones.
 */
package com.telbero.android.lib.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.telbero.android.lib.controller.ApiDispatcher;
import com.telbero.android.lib.controller.ValidationLogger;
import com.telbero.android.lib.core.CoreRequestManager;
import com.telbero.android.lib.view.custom.container.SGPushOverlayContainer;
import com.telbero.android.lib.view.custom.container.SGSplashScreenContainer;
import com.telbero.android.lib.view.custom.dialog.ServerConfigDialog;

/** Keeps the lib's configuration and launch, binds the request manager and shows its pages. */
public abstract class SGActivityAbstract extends FragmentActivity {

    protected Thread.UncaughtExceptionHandler crashHandler;
    protected ValidationLogger validationLogger;
    protected ApiDispatcher apiDispatcher;
    protected String tag = getClass().getSimpleName();

    protected FrameLayout mainContentFrame;
    protected FrameLayout navigationBarFrame;
    protected FrameLayout menuBarFrame;
    protected ViewGroup navigationAndContentContainer;
    protected SGSplashScreenContainer splashScreenContainer;
    protected SGPushOverlayContainer pushOverlayContainer;

    /**
     * These fields are static, so every instance shares them, static getters read them, and the
     * last configure call wins.
     */
    private static String clientKey;
    private static String userAgent;
    private static String libVersion;
    private static boolean debug;
    private static boolean tablet;
    private static String appIdentifier;
    private static String apiUrl;

    private static String launchMode;
    private static String launchSource;
    private static Bundle launchExtras;

    /** Keeps the lib's configuration; runs before onCreate. */
    protected final void configure(String clientKey, String userAgent, String libVersion, boolean debug,
                                   boolean tablet, String appIdentifier, String apiUrl) {
        SGActivityAbstract.clientKey = clientKey;
        SGActivityAbstract.userAgent = userAgent;
        SGActivityAbstract.libVersion = libVersion;
        SGActivityAbstract.debug = debug;
        SGActivityAbstract.tablet = tablet;
        SGActivityAbstract.appIdentifier = appIdentifier;
        SGActivityAbstract.apiUrl = apiUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The launch counts as "push" whenever the intent carries the "telbero" extra, whatever
        // its value.
        launchMode = intent.hasExtra("telbero") ? "push" : "normal";
        // set when the launcher started this activity for a result, null when a notification did
        launchSource = getCallingPackage();
        // Kept for the appStart command; it is null when the intent has no extras.
        launchExtras = intent.getExtras();
        // Called only to create the manager for this activity; the returned instance is not kept
        // here.
        CoreRequestManager.getInstance(this);
        apiDispatcher = ApiDispatcher.getInstance(this);
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Caching is off exactly when debug is on.
     */
    public boolean isCacheDisabled() {
        return debug;
    }

    protected final boolean isApiLevelAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean isTablet() {
        return tablet;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /** @return the API server url chosen in the server config, else the configured one */
    public static String getApiUrl() {
        String chosen = ServerConfigDialog.getApiServerUrl();
        // A null or empty choice falls back to the configured url, so a chosen url takes effect
        // only when it is non-empty.
        return TextUtils.isEmpty(chosen) ? apiUrl : chosen;
    }

    /** @return the app identifier chosen in the server config, else the configured one */
    public static String getAppIdentifier() {
        String chosen = ServerConfigDialog.getAppIdentifier();
        return TextUtils.isEmpty(chosen) ? appIdentifier : chosen;
    }

    public static String getLaunchMode() {
        return launchMode;
    }

    public static String getLaunchSource() {
        return launchSource;
    }

    public static Bundle getLaunchExtras() {
        return launchExtras;
    }

    /** Content from the API server's own host is checked before it is stored. */
    public static boolean requiresContentValidation(String url) {
        String apiHost = Uri.parse(String.valueOf(getApiUrl())).getHost();
        return apiHost != null && apiHost.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences("sg_settings", Context.MODE_PRIVATE);
    }

    protected final int getIntSetting(String key, int defaultValue) {
        return getSettings(this).getInt(key, defaultValue);
    }

    protected final String getStringSetting(String key) {
        return getSettings(this).getString(key, null);
    }

    /** Shows the page in the main content frame, in place of the splash and the push overlay. */
    public void showPage(String url, String content) {
        // The first child is reused as the WebView and is created only for the first page, so
        // later pages replace its content in place.
        WebView webView = (WebView) mainContentFrame.getChildAt(0);
        if (webView == null) {
            webView = new WebView(this);
            mainContentFrame.addView(webView);
        }
        // url serves as the base for relative links inside content.
        webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        // Both covers are hidden whether or not they were showing.
        splashScreenContainer.setVisibility(View.GONE);
        pushOverlayContainer.setVisibility(View.GONE);
    }

    public void showPushOverlay() {
        pushOverlayContainer.setVisibility(View.VISIBLE);
    }
}
