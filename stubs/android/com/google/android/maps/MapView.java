/*
 * Plain stand-in for the Google Maps add-on's MapView, for running the app under Robolectric.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map with overlays and child views placed at points. No tiles are drawn: the map is a plain
 * linear projection around its centre, with 256 * 2^zoom pixels for 360 degrees (the same scale
 * on both axes). Touch events go to the overlays, topmost first; a tap (up near the down, not
 * taken by an overlay) calls the overlays' onTap with the tapped point.
 */
public class MapView extends ViewGroup {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    /** Size used by zoomToSpan while the view is not laid out yet: one tile. */
    private static final int TILE_SIZE = 256;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private final Projection mProjection = new LinearProjection();
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = MIN_ZOOM;
    private boolean mSatellite;
    private boolean mTapPossible;
    private float mDownX;
    private float mDownY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the overlays, bottom first. The list is live: changes show on the map.
     */
    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public void setSatellite(boolean on) {
        // Only stored: nothing drawn reads mSatellite in this stub, unlike the add-on's MapView,
        // where this switches to satellite imagery.
        mSatellite = on;
        invalidate();
    }

    /**
     * No zoom controls are shown by this stand-in.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    void setCenter(GeoPoint point) {
        mCenter = point;
        requestLayout();
        invalidate();
    }

    int setZoom(int zoomLevel) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        requestLayout();
        invalidate();
        return mZoom;
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int width = getWidth() > 0 ? getWidth() : TILE_SIZE;
        int height = getHeight() > 0 ? getHeight() : TILE_SIZE;
        int zoom = MAX_ZOOM;
        while (zoom > MIN_ZOOM && (latSpanE6 * scale(zoom) > height || lonSpanE6 * scale(zoom) > width)) {
            zoom--;
        }
        setZoom(zoom);
    }

    /** Pixels per microdegree at the given zoom. */
    private static double scale(int zoom) {
        return TILE_SIZE * Math.pow(2, zoom) / 360e6;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Places children with MapView.LayoutParams in MODE_MAP at their point's pixel, aligned as
     * their alignment says; other children at the top left.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof LayoutParams && ((LayoutParams) params).mode == LayoutParams.MODE_MAP) {
                LayoutParams lp = (LayoutParams) params;
                mProjection.toPixels(lp.point, p);
                x = p.x;
                y = p.y;
                int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
                if (horizontal == Gravity.CENTER_HORIZONTAL) {
                    x -= w / 2;
                } else if (horizontal == Gravity.RIGHT) {
                    x -= w;
                }
                if (vertical == Gravity.CENTER_VERTICAL) {
                    y -= h / 2;
                } else if (vertical == Gravity.BOTTOM) {
                    y -= h;
                }
            }
            child.layout(x, y, x + w, y + h);
        }
    }

    /**
     * Lets the overlays draw (shadow pass, then normal pass), then draws the children on top.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (int i = 0; i < mOverlays.size(); i++) {
            mOverlays.get(i).draw(canvas, this, true);
            mOverlays.get(i).draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (mOverlays.get(i).onTouchEvent(event, this)) {
                mTapPossible = false;
                return true;
            }
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Moves between down and up never pan the map in this stub: the add-on's MapView scrolls
        // with a drag, while here the centre changes only through MapController.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mTapPossible = true;
                break;
            case MotionEvent.ACTION_UP:
                if (mTapPossible && Math.abs(event.getX() - mDownX) <= slop
                        && Math.abs(event.getY() - mDownY) <= slop) {
                    GeoPoint point = mProjection.fromPixels((int) event.getX(), (int) event.getY());
                    for (int i = mOverlays.size() - 1; i >= 0; i--) {
                        if (mOverlays.get(i).onTap(point, this)) {
                            break;
                        }
                    }
                }
                mTapPossible = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTapPossible = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The projection of the map's current centre and zoom onto this view.
     */
    private class LinearProjection implements Projection {

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double scale = scale(mZoom);
            int lat = (int) Math.round(mCenter.getLatitudeE6() - (y - getHeight() / 2) / scale);
            int lon = (int) Math.round(mCenter.getLongitudeE6() + (x - getWidth() / 2) / scale);
            return new GeoPoint(lat, lon);
        }

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double scale = scale(mZoom);
            // Latitude maps linearly to y in this stub, while the add-on's map uses the Mercator
            // projection, so points away from the centre land on other pixels than on a real map.
            out.x = getWidth() / 2
                    + (int) Math.round((in.getLongitudeE6() - (double) mCenter.getLongitudeE6()) * scale);
            out.y = getHeight() / 2
                    - (int) Math.round((in.getLatitudeE6() - (double) mCenter.getLatitudeE6()) * scale);
            return out;
        }
    }

    /**
     * Layout params of a child placed at a point of the map.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /** The child follows its point on the map. */
        public static final int MODE_MAP = 0;
        /** The child's bottom centre sits on its point. */
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public int mode;
        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.mode = MODE_MAP;
            this.point = point;
            this.alignment = alignment;
        }
    }
}
