package com.telbero.android.lib.controller.Interface;

import android.app.Application;

/**
 * An activity whose lifecycle the lib follows.
 */
public interface ActivityInterface {

    Application getApplication();
}
