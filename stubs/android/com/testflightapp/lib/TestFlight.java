/*
 * Plain stand-in for the TestFlight SDK, for running the app under Robolectric. Nothing is sent
 * anywhere.
 */
package com.testflightapp.lib;

import android.app.Application;
import android.util.Log;

/**
 * The SDK's entry point. takeOff only logs.
 */
public class TestFlight {

    private static final String TAG = "TestFlight";

    /**
     * The application and token are both ignored.
     */
    public static void takeOff(Application application, String appToken) {
        Log.i(TAG, "takeOff: stand-in, nothing is reported");
    }
}
