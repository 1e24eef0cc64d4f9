/*
 * Lets a build point the lib at another API server and app identifier. The dialog fills its fields
 * from the values in effect. OK stores the trimmed entries in the "sg_settings" preferences and in
 * static fields that SGActivityAbstract.getApiUrl and getAppIdentifier read first. The hosting
 * activity must implement ReadyListener and BackListener, since it is cast to them on OK and on
 * cancel.
 */
package com.telbero.android.lib.view.custom.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telbero.android.app13040.R;
import com.telbero.android.callback.ReadyListener;
import com.telbero.android.lib.view.SGActivityAbstract;

/** Debug builds: OK saves and applies the API server url and app identifier; Back or Cancel goes back. */
public class ServerConfigDialog extends DialogFragment {

    /**
     * Null until set; an empty value also makes SGActivityAbstract fall back to its configured
     * one.
     */
    private static String apiServerUrl;
    private static String appIdentifier;

    /** The API server url that the lib's requests use in place of the configured one, or null. */
    public static void setApiServerUrl(Context context, String url) {
        // Only the static field changes here; the preference is written by the OK handler.
        apiServerUrl = url;
    }

    public static void setAppIdentifier(String identifier) {
        appIdentifier = identifier;
    }

    public static String getApiServerUrl() {
        return apiServerUrl;
    }

    public static String getAppIdentifier() {
        return appIdentifier;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sg_server_config_dialog, container, false);
        final EditText url = view.findViewById(R.id.etApiServerUrl);
        final EditText identifier = view.findViewById(R.id.etAppIdentifier);
        url.setText(SGActivityAbstract.getApiUrl());
        identifier.setText(SGActivityAbstract.getAppIdentifier());
        view.findViewById(R.id.btOk).setOnClickListener(v -> {
            Activity activity = getActivity();
            String chosenUrl = url.getText().toString().trim();
            String chosenIdentifier = identifier.getText().toString().trim();
            // apply writes the preferences in the background; the statics below take effect at
            // once.
            SGActivityAbstract.getSettings(activity).edit().putString("sg_api_server_url", chosenUrl)
                    .putString("sg_app_identifier", chosenIdentifier).apply();
            // An empty field stores "", which makes getApiUrl fall back to the configured url.
            setApiServerUrl(activity, chosenUrl);
            setAppIdentifier(chosenIdentifier);
            dismiss();
            ((ReadyListener) activity).onReady();
        });
        // Uses cancel rather than dismiss so that onCancel runs and the activity is told onBack.
        view.findViewById(R.id.btCancel).setOnClickListener(v -> getDialog().cancel());
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((BackListener) getActivity()).onBack();
    }
}
