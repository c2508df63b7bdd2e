/*
 * Plain stand-in for the Google Maps add-on's MyLocationOverlay, for running the app under
 * Robolectric.
 */
package com.google.android.maps;

import android.content.Context;

/**
 * The overlay that shows the user's own position. This stand-in draws nothing.
 */
public class MyLocationOverlay extends Overlay {

    /**
     * Ignores both arguments, unlike the add-on's constructor.
     */
    public MyLocationOverlay(Context context, MapView mapView) {
    }
}
