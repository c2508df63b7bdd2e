package com.evrafen.celreport;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

import pt.vodafone.netreport.R;

/**
 * Shows one balloon view for the tapped item. The view is created on the first tap and reused
 * after that.
 */
public abstract class BalloonItemizedOverlay<Item extends ActivityReportsList.MyOverlayItem> extends ItemizedOverlay<Item> {

	final MapController mc;
	private MapView mapView;
	private BalloonOverlayView<Item> balloonView;
	private View clickRegion;
	private int viewOffset;
	private int currentFocussedIndex;
	private Item currentFocussedItem;
	
	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		viewOffset = 0;
		mc = mapView.getController();
	}

	/**
	 * Set the vertical distance between the marker and the bottom of the 
	 * information balloon. The default is 0 which works well for center 
	 * bounded markers. If your marker is center-bottom bounded, call this method 
	 * with a value equal to the markers height.
	 */
	public void setBalloonBottomOffset(int pixels) {
		viewOffset = pixels;
	}
	
	/**
	 * Get the vertical distance between the marker and the bottom of the 
	 * information balloon. See setBalloonBottomOffset for more detail.
	 */
	public int getBalloonBottomOffset() {
		return viewOffset;
	}
	
	/**
	 * Override this method to handle a "tap" on a balloon. By default, does nothing
	 * and returns false. 
	 */
	protected boolean onBalloonTap(int index, OverlayItem item) {
		return false;
	}
	
	@Override
	protected final boolean onTap(int index) {
		
		boolean isRecycled = true;
		// When the user clicks on the flag
		currentFocussedIndex = index;
		// Kept so the balloon touch listener reports the item that was tapped last.
		currentFocussedItem = createItem(index);
		if (null == balloonView) {

			// The bottom offset is read only here, so calling setBalloonBottomOffset after the
			// first tap does not move the existing balloon.
			balloonView = createBalloonOverlayView();
			clickRegion = balloonView.findViewById(R.id.info_container);
			clickRegion.setOnTouchListener(createBalloonTouchListener());
			isRecycled = false;
		}
		
		balloonView.setVisibility(View.GONE);

		List<Overlay> mapOverlays = mapView.getOverlays();
		// When this is the only overlay on the map, there are no other balloons to hide.
		if (mapOverlays.size() > 1) {
			hideOtherBalloons(mapOverlays);
		}

		balloonView.setData(currentFocussedItem);
		
				
		GeoPoint point = currentFocussedItem.getPoint();
		MapView.LayoutParams params = new MapView.LayoutParams(
				 				 			MapView.LayoutParams.WRAP_CONTENT, 
				 				 			MapView.LayoutParams.WRAP_CONTENT, 
				 				 			point, 
				 				 			MapView.LayoutParams.BOTTOM_CENTER);
		
		// MODE_MAP anchors the balloon's bottom centre to the item's geo point, so the balloon
		// moves with the map.
		params.mode = MapView.LayoutParams.MODE_MAP;
	
		balloonView.setVisibility(View.VISIBLE);	
		
		// A reused view already belongs to the map, so only its layout params are replaced. Adding
		// it a second time would throw.
		if (isRecycled) {
			balloonView.setLayoutParams(params);
		} else {
			mapView.addView(balloonView, params);
		}
		
		// handle the event when user touches outside the balloon 		
		mapView.setOnTouchListener(mapTouchListener());
		
		// Centres the map on the tapped item. Returning true marks the tap as handled.
		mc.animateTo(point);
		return true;
	}
	
	/**
	 * Creates the balloon view. Override to create a sub-class of the BalloonOverlayView. 
	 * @return the BalloonOverlayView that is shown above the tapped item.
	 */
	protected BalloonOverlayView<Item> createBalloonOverlayView() {
		return new BalloonOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset());
	}
	
	/**
	 * Expose map view to subclasses. 
	 * Helps with creation of balloon views. 
	 */
	protected MapView getMapView() {
		return mapView;
	}
	
	/**
	 * Sets the visibility of the popup balloon to gone.
	 */
	protected void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the visibility of the popup balloon to gone for all other ItemizedOverlays
	 */
	private void hideOtherBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays) {
			if (overlay instanceof BalloonItemizedOverlay<?> && overlay != this) {
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
	}
	
	private View.OnTouchListener mapTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				balloonView.setVisibility(View.GONE);
				// Returning false lets the map still handle the touch, so panning works while the
				// balloon closes.
				return false;
			}
		};
	}
	/**
	 * Creates the touch listener for the balloon popup.
	 */
	private View.OnTouchListener createBalloonTouchListener() {
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The pressed look is drawn on the background of balloon_main_layout, which is
				// found through the parent of the touched view.
				View l =  ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
				Drawable d = l.getBackground();											

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int[] states = {android.R.attr.state_pressed};
					if (d.setState(states)) {
						d.invalidateSelf();
					}
					// Returning true on ACTION_DOWN is what makes the later ACTION_UP reach this
					// listener.
					return true;

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					int newStates[] = {};
					// An empty state set clears the pressed look.
					if (d.setState(newStates)) {
						d.invalidateSelf();
					}
					onBalloonTap(currentFocussedIndex, currentFocussedItem);

					return true;
				} else {
										
					return false;
				} 				
			}
		};
	}
}
