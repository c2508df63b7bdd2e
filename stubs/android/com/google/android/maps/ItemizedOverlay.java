/*
 * Plain stand-in for the Google Maps add-on's ItemizedOverlay, for running the app under
 * Robolectric.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items, each drawn as a marker at its point. A tap on an item's marker calls
 * onTap(index). Subclasses give the items through size() and createItem(int), and call
 * populate() after every change to them.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private final List<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /**
     * Sets the bounds of the marker so that its centre sits on the item's point.
     */
    protected static Drawable boundCenter(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return marker;
    }

    /**
     * Sets the bounds of the marker so that its bottom centre sits on the item's point.
     */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads the items again through size() and createItem(int).
     */
    protected final void populate() {
        mItems.clear();
        int size = size();
        for (int i = 0; i < size; i++) {
            mItems.add(createItem(i));
        }
    }

    /**
     * Returns the item read by the last populate().
     */
    public final Item getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Draws each item's marker (or the default marker) at the item's pixel. Markers are drawn
     * with their bounds relative to that pixel. No shadow is drawn.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Point p = new Point();
        for (Item item : mItems) {
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            getMarker(item).draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Finds the topmost item whose marker contains the tapped pixel and calls onTap(index).
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(p, null);
        Point itemPoint = new Point();
        for (int i = mItems.size() - 1; i >= 0; i--) {
            Item item = mItems.get(i);
            mapView.getProjection().toPixels(item.getPoint(), itemPoint);
            if (hitTest(item, getMarker(item), tap.x - itemPoint.x, tap.y - itemPoint.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    /**
     * Called when the item at index is tapped. Returns true when handled.
     */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * Returns whether the pixel (relative to the item's point) lies in the marker's bounds.
     */
    protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
        return marker.getBounds().contains(hitX, hitY);
    }

    private Drawable getMarker(Item item) {
        // Always asks for state 0, so an item's focused or pressed marker is never picked in this
        // stub, unlike the add-on, which passes the item's current state bits to getMarker.
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : mDefaultMarker;
    }
}
