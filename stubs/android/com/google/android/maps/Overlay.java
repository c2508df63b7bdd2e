/*
 * Plain stand-in for the Google Maps add-on's Overlay, for running the app under Robolectric.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something drawn over the map that can react to touches. The defaults draw nothing and
 * handle nothing.
 */
public abstract class Overlay {

    /**
     * Called by the map view twice per frame, first with shadow true, then with shadow false.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Called by the map view on a tap, with the tapped point. Returns true when handled.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    /**
     * Called by the map view with every touch event before it handles the event itself.
     * Returns true when handled.
     */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
