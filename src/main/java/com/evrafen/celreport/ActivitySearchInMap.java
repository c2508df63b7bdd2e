/*
 * Lets the user find a place by name, mark it with a draggable pin, and send that spot as a
 * report's location. onResume builds one Report: it is read from the database when the "id" extra
 * is non-zero, and otherwise it is new, with the "code" extra and zero coordinates. Pressing Enter
 * geocodes the typed text in the background, and startMarker then centres the map, sets the
 * report's coordinates and place name, and draws the pin. Dragging the pin in SitesOverlay updates
 * those fields again. The insert-location button either updates an existing report's location
 * (when opened from details) or sends the report as new, then moves on.
 */
package com.evrafen.celreport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.pojos.Report;
import com.evrafen.celreport.providers.ReportContract;
import com.evrafen.celreport.utils.NetworkInfoUtils;
import com.evrafen.celreport.utils.TimeUtils;
import com.evrafen.celreport.utils.UiUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pt.vodafone.netreport.R;

public class ActivitySearchInMap extends MapActivity {
    private static final String TAG = "ActivitySearchInMap";

	/**
	 * This factor scales degrees to the integer microdegrees that GeoPoint stores.
	 */
	private static final double LAT_LONG_CONVERTER = 1E6;
	
	private Context mContext;
	private DatabaseManager mDatabaseManager;
    private String mLocale;

	private MyLocationOverlay mLocationOverlay = null;
	
	private ProgressDialog mDialog;
	private Report mReport;
	/**
	 * Only the presence of the "came_from_details" extra matters. It switches the button from
	 * sending a new report to updating a stored one.
	 */
	private boolean mFromActivityDetails = false;
	
	private String mSearch;
	
	/**
	 * 0 means a new report. Any other value is a database id to load in getReport.
	 */
	private int mReportId = 0;
	private String mCode = "";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_search_in_map);
		
		mContext = getApplicationContext();
        mDatabaseManager = ApplicationCelreport.getDatabaseManager();
        mLocale = ApplicationCelreport.getLocale();
        
        Bundle extras = getIntent().getExtras();
		if (extras.containsKey("came_from_details")) {
			mFromActivityDetails = true;
		}
		
		EditText editText = (EditText) findViewById(R.id.edittext);
		editText.setOnKeyListener(onKeyListener);
		
		// The button label comes from the locale's entry in the database resources, not from the
		// layout.
		String btn_insertlocal =	mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_INSERT_LOCATION);
		Button insertLoc = (Button) findViewById(R.id.insert_location_button);
		insertLoc.setText(btn_insertlocal);
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	
    	LocationManagerApp.getInstance().requestLocationUpdates(ActivitySearchInMap.this);
        
        // The report is built once, so a pin placed before leaving the screen is kept.
        Bundle extras = getIntent().getExtras();
		// These are read on every resume, but they only take effect while mReport is still null.
		mReportId = extras.getInt("id");
		mCode = extras.getString("code");
		
		Log.i(TAG, "report id: " + mReportId);
		
		if (mReport == null) {
			getReport();
		}
    }
    

	/**
	 * Replaces mReport in one of two ways. A non-zero mReportId fills every field from the first
	 * row of the database lookup. Otherwise only the code comes from the intent, with the current
	 * timestamp, zero accuracy, zero coordinates and an empty location. Those stay until a search
	 * or a drag sets them.
	 */
	public void getReport() {
		
		mReport = new Report();
		
		if (mReportId != 0) {
    		Cursor cursor = mDatabaseManager.getReportById(mReportId);
            cursor.moveToFirst();
            
            mReport.setCode(cursor.getString(cursor.getColumnIndex("code")));
            mReport.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
            mReport.setHorizontalAccuracy(cursor.getDouble(cursor.getColumnIndex("horizontal_accuracy")));
            mReport.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            mReport.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
            mReport.setLocation(cursor.getString(cursor.getColumnIndex("location")));
            mReport.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
            mReport.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            mReport.setTempId(cursor.getInt(cursor.getColumnIndex("tempID")));
            cursor.close();
    	}
    	else {
    		mReport.setCode(mCode);
           	mReport.setDatetime(TimeUtils.getActualTimestamp());
            mReport.setHorizontalAccuracy(0);
            mReport.setLat(0);
            mReport.setLon(0);
            mReport.setLocation("");
    	}
    }
	
	public void startMarker(List<Address> address) {

		MapView map = (MapView) findViewById(R.id.mapview);
		
		// Clearing first keeps one pin per search. The map is cleared even when the result list is
		// empty, and then no new pin is drawn.
		map.getOverlays().clear();

		if (address.size() > 0) {
			
			double latitude = address.get(0).getLatitude();
			double longitude = address.get(0).getLongitude();
			
			//get location
			Geocoder geoCoder = new Geocoder(this);
			try {
				mReport.setLat(latitude);
				mReport.setLon(longitude);
				
				map.getController().setCenter(getPoint(latitude, longitude));
				// Zoom level 17 is a street-level view of the found place.
				map.getController().setZoom(17);
				map.setBuiltInZoomControls(true);
				
				// If this reverse lookup throws or returns no address, the catch skips only the
				// location text. The pin is drawn at the searched point.
				List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 10);
				mReport.setLocation(addresses.get(0).getLocality() + ", " + addresses.get(0)
						.getCountryName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Drawable marker = getResources().getDrawable(R.drawable.map_pin);
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
			
			// The pin title stays empty if looking up the type name throws.
			String type = "";

			try {
				type = mDatabaseManager.getReportTypeNameByLang(mLocale, mReport.getCode());
			} catch (Exception e) {
				
			}
			
			// The pin sits at the search result, with the report type name as its title and the
			// report timestamp as its snippet.
			OverlayItem overlayitem = new OverlayItem(getPoint(address.get(0).getLatitude(),
					address.get(0).getLongitude()), type, mReport.getDatetime());
			map.getOverlays().add(new SitesOverlay(marker, overlayitem));
			
			mLocationOverlay = new MyLocationOverlay(this, map);
			map.getOverlays().add(mLocationOverlay);
		}		
	}
	
    /**
     * Only the key-down of Enter starts a search and is consumed by returning true. Every other
     * key returns false, so the text field handles it normally.
     */
    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // If the event is a key-down event on the "enter" button
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Perform action on key press
            	 EditText editText = (EditText) v;
            	 mSearch = editText.getText().toString();
            	 
            	 //close keyboard
            	 InputMethodManager imm = (InputMethodManager)getSystemService(
            	      Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            	
            	new GetSearchTask().execute();
                return true;
            }
            return false;
        }

    };
	
    /**
     * The query is read from mSearch when the task runs, so it uses the text captured at the Enter
     * press.
     */
    private class GetSearchTask extends AsyncTask<Report, Void, List<Address>> {

        @Override
        protected void onPreExecute() {
        	mDialog = new ProgressDialog(ActivitySearchInMap.this);
        	mDialog.setMessage(ActivitySearchInMap.this.getString(R.string.loading));
			mDialog.show();
            super.onPreExecute();
        }

       
        @Override
        protected List<Address> doInBackground(Report... params) {
        	
        	Geocoder geoCoder = new Geocoder(mContext);
       	 	List<Address> address = null;
        	
        	try {
        		// At most one match is asked for, so startMarker gets zero or one address. On an
        		// IOException null is returned and onPostExecute leaves the map untouched.
        		address = geoCoder.getFromLocationName(mSearch, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
            return address;
        }

        @Override
        protected void onPostExecute(List<Address> result) {
        	
        	mDialog.dismiss();
        	
        	if(result != null)
        		startMarker(result);
        }
        
        @Override
    	protected void onCancelled() {
        	mDialog.dismiss();
    	}
    }

	/**
	 * Holds the single pin and lets the user drag it. On touch-down over the pin, the item is
	 * removed and an ImageView follows the finger in its place. On release, a new item is created
	 * at the drop point and the report is updated.
	 */
	private class SitesOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> items = new ArrayList<OverlayItem>();
		private Drawable marker = null;
		private OverlayItem inDrag = null;
		private ImageView dragImage = null;
		private int xDragImageOffset = 0;
		private int yDragImageOffset = 0;
		private int xDragTouchOffset = 0;
		private int yDragTouchOffset = 0;

		public SitesOverlay(Drawable marker, OverlayItem overlayItem) {
			super(marker);
			this.marker = marker;

			dragImage = (ImageView) findViewById(R.id.drag);
			// Half the width and the full height put the image's bottom centre on the touch point,
			// matching boundCenterBottom for the marker.
			xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth() / 2;
			yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight();

			items.add(overlayItem);
			populate();
		}

		// Required method to implement
		@Override
		protected OverlayItem createItem(int i) {
			return (items.get(i));
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			// Sets the marker bounds so the map point is the pin's bottom centre. hitTest in
			// onTouchEvent relies on those bounds.
			boundCenterBottom(marker);
		}

		@Override
		public int size() {
			return (items.size());
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			final int action = event.getAction();
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			boolean result = false;

			if (action == MotionEvent.ACTION_DOWN) {
				for (OverlayItem item : items) {
					Point p = new Point(0, 0);

					mapView.getProjection().toPixels(item.getPoint(), p);

					// The touch is passed to hitTest relative to the pin's screen point, because
					// the marker bounds are relative to that point.
					if (hitTest(item, marker, x - p.x, y - p.y)) {
						result = true;
						inDrag = item;
						// The item leaves the overlay while it is dragged, so only the drag image
						// shows.
						items.remove(inDrag);
						populate();

						// The offsets are zeroed first so the image lands exactly over the pin,
						// then set to where the finger grabbed it. Example: a touch 10 px right of
						// the pin point gives xDragTouchOffset 10, so a move to x = 300 sets the
						// left margin to 300 - xDragImageOffset - 10.
						xDragTouchOffset = 0;
						yDragTouchOffset = 0;

						setDragImagePosition(p.x, p.y);
						dragImage.setVisibility(View.VISIBLE);

						xDragTouchOffset = x - p.x;
						yDragTouchOffset = y - p.y;

						break;
					}
				}
			} else if (action == MotionEvent.ACTION_MOVE && inDrag != null) {
				setDragImagePosition(x, y);
				result = true;
			} else if (action == MotionEvent.ACTION_UP && inDrag != null) {
				dragImage.setVisibility(View.GONE);

				// Subtracting the grab offsets gives where the pin's point, not the finger, was
				// released.
				GeoPoint pt = mapView.getProjection().fromPixels(x - xDragTouchOffset,
						y - yDragTouchOffset);

				// The dropped item keeps the title and snippet of the one that was dragged.
				OverlayItem toDrop = new OverlayItem(pt, inDrag.getTitle(), inDrag.getSnippet());

				items.add(toDrop);
				populate();
				
				Geocoder geoCoder = new Geocoder(ActivitySearchInMap.this);
				try {
					// Dividing by 1E6 turns microdegrees back into degrees, e.g. 38722300 / 1E6 =
					// 38.7223. The report's coordinates change even if this lookup throws.
					mReport.setLat(pt.getLatitudeE6() / LAT_LONG_CONVERTER);
					mReport.setLon(pt.getLongitudeE6() / LAT_LONG_CONVERTER);
					List<Address> addresses = geoCoder.getFromLocation(pt.getLatitudeE6() / LAT_LONG_CONVERTER,
							pt.getLongitudeE6() / LAT_LONG_CONVERTER, 10);
					// no address is found for points e.g. at sea
					if (addresses != null && !addresses.isEmpty()) {
						mReport.setLocation(addresses.get(0).getLocality() + ", "
								+ addresses.get(0).getCountryName());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				inDrag = null;
				result = true;
			}

			// When the pin did not handle the event, the map's own handling, such as panning,
			// still runs.
			return (result || super.onTouchEvent(event, mapView));
		}

		private void setDragImagePosition(int x, int y) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage
					.getLayoutParams();

			lp.setMargins(x - xDragImageOffset - xDragTouchOffset,
					y - yDragImageOffset - yDragTouchOffset, 0, 0);
			dragImage.setLayoutParams(lp);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private GeoPoint getPoint(double lat, double lon) {
		// The cast truncates any fraction of a microdegree.
		return (new GeoPoint((int) (lat * LAT_LONG_CONVERTER), (int) (lon * LAT_LONG_CONVERTER)));
	}
	
	public void onClick(View v) {
		
		switch (v.getId()) {
		//header - main screen
		case R.id.header_title:
			Intent titleIntent = new Intent(this, ActivityCelreport.class);
			 //clear top stack
			titleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(titleIntent);
			break;
		case R.id.insert_location_button:
			final JsonManager js = new JsonManager();
			final ApplicationCelreport app = (ApplicationCelreport) getApplication();
			
			//add network info to report
			NetworkInfoUtils.fillReportNetworkInfo(this, mReport);
			
			final ProgressDialog dialog = ProgressDialog.show(this, "",
    				getString(R.string.loading), true);

    		// A cancelable dialog can be dismissed with Back, but that does not stop the task. Its
    		// onPostExecute still runs and navigates.
    		dialog.setCancelable(true);
			
			// The task returns the server's id for a new report. It returns 0 on the update path
			// or when sending fails.
			new AsyncTask<Void, Void, Integer>() {
			
				/** Why the location update failed, or null. */
				private String error;
			
				@Override
	            protected Integer doInBackground(Void... params) {
					
					int idReport = 0;
					
					// Coming from details, the server location is updated and then the new place
					// is stored locally. If the server update throws, the local update is skipped
					// and the error is shown. Otherwise the report is sent as a one-element list.
					if (mFromActivityDetails) {
						try {
							js.setReportLocation(app, mReport);
							
							mDatabaseManager.updateReportLocation(mReport.getId(), mReport.getLocation(),
									mReport.getLat(), mReport.getLon());
							
						} catch (IOException e) {
							e.printStackTrace();
							error = String.valueOf(e.getMessage());
						} catch (ErrorException e) {
							e.printStackTrace();
							error = e.getDescription();
						}
					}
					else
					{
						try {
							LinkedList<Report> reports = new LinkedList<Report>();
							reports.add(mReport);
							// A failed send only prints the exception. idReport stays 0 and error
							// stays null, so the sent screen is still opened, flagged with an
							// error.
							idReport = js.setReport(app, reports);
							
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ErrorException e) {
							e.printStackTrace();
						}
					}
					
					
	                return idReport;
	            }
	        
	            @Override
	            protected void onPostExecute(Integer result) {
	            	dialog.dismiss();
	            	
	            	// A failed location update keeps this screen and its pin.
	            	if(error != null)
	            	{
	            		UiUtils.showDialogWithError(ActivitySearchInMap.this, error, null);
	            	}
	            	else if(mFromActivityDetails)
	            	{
		        		// The details screen is reopened through a content URI built from the
		        		// report id.
		        		String reportId = String.valueOf(mReport.getId());
		        		Uri reportUri = ReportContract.Reports.buildReportUri(reportId);
		        		
	            		Intent intent = new Intent(ActivitySearchInMap.this, ActivityDetails.class);
	            		intent.setData(reportUri);
	        			startActivity(intent);
	            	}
	            	else
	            	{
	            		Intent intent = new Intent(ActivitySearchInMap.this, ActivityReportSent.class);
	            		intent.putExtra(ConstantsApplication.EXTRA_ID_REPORT_SENT, result);
	            		// A result of 0 tells ActivityReportSent that sending failed.
	            		if (result == 0) {
	            			intent.putExtra(ConstantsApplication.EXTRA_ERROR_SENDING_REPORT, true);
	            		}
	            		startActivity(intent);
	            	}
	            }
			}.execute();
			break;
		default:
			break;
		}
	}
	
    @Override
    protected void onPause() {
    	// Stops the location listeners that onResume requested.
    	LocationManagerApp.getInstance().unregisterListeners();
    	super.onPause();
    }
}
