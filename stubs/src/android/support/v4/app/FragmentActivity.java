// Stand-in for the support library's FragmentActivity: its fragments are the framework's own.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * getSupportFragmentManager returns the framework's FragmentManager, unlike the support library's
 * own.
 */
public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
