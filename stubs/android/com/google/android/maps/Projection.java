/*
 * Plain stand-in for the Google Maps add-on's Projection, for running the app under Robolectric.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between points on the map and pixels of the map view.
 */
public interface Projection {

    /**
     * Returns the point shown at the given pixel of the map view.
     */
    GeoPoint fromPixels(int x, int y);

    /**
     * Writes the pixel of the map view where the point is shown into out (a new Point when out
     * is null) and returns it.
     */
    Point toPixels(GeoPoint in, Point out);
}
