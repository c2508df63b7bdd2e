/*
 * Plain stand-in for the Google Maps add-on's MapActivity, for running the app under
 * Robolectric.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * The activity that hosts a MapView.
 */
public abstract class MapActivity extends Activity {

    /**
     * Returns whether the activity shows a route.
     */
    protected abstract boolean isRouteDisplayed();
}
