/*
 * Plain stand-in for the Google Maps add-on's MapController, for running the app under
 * Robolectric.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView. Animations are not played: the map jumps to the new state.
 */
public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public void animateTo(GeoPoint point) {
        mMapView.setCenter(point);
    }

    /**
     * Sets the zoom level (1 to 21) and returns the level set.
     */
    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }

    /**
     * Picks the closest zoom at which the given spans (in microdegrees) fit in the map view.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mMapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
