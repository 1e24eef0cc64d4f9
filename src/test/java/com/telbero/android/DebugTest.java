/*
 * Runs the smartphone activity under the mcc1 qualifier and checks the server-configuration dialog
 * shown there. The tests cover the dialog's defaults, what OK saves and sends, that Cancel
 * finishes the activity, and that a recreated activity skips the dialog and uses the saved
 * settings. Each test calls launch first, which builds the activity and keeps its controller in a
 * field so later steps can recreate it or check whether it is finishing.
 */
package com.telbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.telbero.android.app13040.R;
import com.telbero.android.lib.controller.CrashHandler;
import com.telbero.android.lib.view.SGActivityAbstract;
import com.telbero.android.lib.view.custom.dialog.ServerConfigDialog;
import com.telbero.android.view.SGActivitySmartphone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The debug build (debug is true on the test network, MCC 001). */
@Config(qualifiers = "mcc1")
public class DebugTest extends StandInTestBase {

    /**
     * The same Application is passed to ServerConfigDialog and to the settings reads, so a value
     * written in one step is read back in the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SGActivitySmartphone> controller;

    /**
     * Builds the activity through create, start and resume, then looks up the dialog fragment by
     * its tag. The result is null if no fragment has that tag, and the cast throws if the fragment
     * under that tag is of another type.
     */
    private ServerConfigDialog launch() {
        controller = Robolectric.buildActivity(SGActivitySmartphone.class).setup();
        return (ServerConfigDialog) controller.get().getFragmentManager().findFragmentByTag("SGServerConfigDialog");
    }

    @Test
    public void okSavesAndAppliesTheChosenServerThenStartsTheApp() throws Exception {
        // Clears the URL that StandInTestBase set before the test, so the dialog shows its
        // built-in defaults instead of the standIn address.
        ServerConfigDialog.setApiServerUrl(app, null);
        ServerConfigDialog dialog = launch();
        EditText url = dialog.getDialog().findViewById(R.id.etApiServerUrl);
        EditText identifier = dialog.getDialog().findViewById(R.id.etAppIdentifier);
        assertEquals("http://127.0.0.1:8080/api", url.getText().toString());
        assertEquals("app13040", identifier.getText().toString());

        url.setText(standIn.apiUrl());
        identifier.setText("chosen-app");
        dialog.getDialog().findViewById(R.id.btOk).performClick();
        // The click is only proven to have worked once the server at the typed URL receives a
        // batch, so the test waits for exactly one.
        waitFor(() -> standIn.batches.size() == 1);

        assertEquals("chosen-app", commands().get(0).getJSONObject("params").getString("appIdentifier"));
        assertEquals(standIn.apiUrl(), SGActivityAbstract.getSettings(app).getString("sg_api_server_url", null));
        assertEquals("chosen-app", SGActivityAbstract.getSettings(app).getString("sg_app_identifier", null));
        // isAdded being false shows that OK also removed the dialog fragment.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void cancelClosesTheActivity() {
        launch().getDialog().findViewById(R.id.btCancel).performClick();
        // idle(0) runs the looper tasks already due, which includes the finish that Cancel posts.
        idle(0);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void recreatedItShowsNoDialogAndUsesTheSavedServer() throws Exception {
        // apply updates the in-memory settings at once, so the activity built next already reads
        // both values.
        SGActivityAbstract.getSettings(app).edit().putString("sg_api_server_url", standIn.apiUrl())
                .putString("sg_app_identifier", "saved-app").apply();
        // The first launch still shows the dialog. Dismissing it and clearing the static URL
        // leaves the saved settings as the only source for the recreated activity.
        launch().dismiss();
        idle(0);
        ServerConfigDialog.setApiServerUrl(app, null);

        // recreate destroys and rebuilds the activity. The test then expects no dialog and an
        // appStart that carries the saved identifier.
        controller.recreate();
        waitFor(() -> standIn.batches.size() == 1);

        assertNull(controller.get().getFragmentManager().findFragmentByTag("SGServerConfigDialog"));
        assertEquals("saved-app", commands().get(0).getJSONObject("params").getString("appIdentifier"));
    }

    @Test
    public void debugDisablesTheCacheAndTheCrashHandler() {
        launch();
        // resetApp removes any CrashHandler left as the default handler, so this assertion checks
        // that startup under mcc1 installed none.
        assertTrue(controller.get().isCacheDisabled());
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }
}
