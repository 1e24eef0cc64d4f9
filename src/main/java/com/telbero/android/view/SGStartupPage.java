/*
 * Entry activity that chooses the tablet or smartphone main activity, using the same screen-size,
 * API-level and isTabletApp test as the rest of the app. It starts the chosen activity and
 * finishes itself.
 */
package com.telbero.android.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.telbero.android.app13040.R;

public class SGStartupPage extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final boolean isTablet = (((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && getResources().getBoolean(R.bool.isTabletApp));

        // Only a large or xlarge screen that also passes the API and resource checks gets the
        // tablet activity.
        if (isTablet) {
            Intent intent = new Intent(getBaseContext(), SGActivityTablet.class);
            launchActivity(intent, null);
        } else {
            Intent intent = new Intent(getBaseContext(), SGActivitySmartphone.class);
            launchActivity(intent, null);
        }
    }

    private void launchActivity(final Intent intent, final Bundle extras) {
        if (intent != null) {
            startActivityForResult(intent, 0);
            // Finishing right after the start keeps this page out of the back stack, so back from
            // the main activity does not return here.
            finish();
        }
    }
}
