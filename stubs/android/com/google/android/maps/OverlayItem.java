/*
 * Plain stand-in for the Google Maps add-on's OverlayItem, for running the app under
 * Robolectric.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One item of an ItemizedOverlay: a point with a title, a snippet and an optional marker.
 */
public class OverlayItem {

    private final GeoPoint mPoint;
    private final String mTitle;
    private final String mSnippet;
    private Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /**
     * Sets the marker of this item. Null means the overlay's default marker.
     */
    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    /**
     * Returns the marker set with setMarker, or null. The state bits are not used here.
     */
    public Drawable getMarker(int stateBitset) {
        return mMarker;
    }
}
