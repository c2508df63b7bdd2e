/*
 * Shows one report's details screen. onResume takes the report id from the intent URI and loads
 * that row synchronously from the content provider into mReport, which fills the header. It then
 * either refreshes the user's reports from the server first, when opened from a notification, or
 * goes straight to reverse geocoding and an asynchronous comments query. mReport is the state
 * every step reads, and the map view rewrites its coordinates. A toggle switches between the
 * comments list and a map whose single pin can be dragged; dropping it stores the new coordinates
 * and runs a geocoder task that saves the resolved place to the server and the local database.
 */
package com.evrafen.celreport;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.constants.ConstantsSharedPrefs;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.pojos.Report;
import com.evrafen.celreport.providers.ReportContract;
import com.evrafen.celreport.service.SyncService;
import com.evrafen.celreport.utils.NetworkUtils;
import com.evrafen.celreport.utils.NotifyingAsyncQueryHandler;
import com.evrafen.celreport.utils.TimeUtils;
import com.evrafen.celreport.utils.UiUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import pt.vodafone.netreport.R;

/**
 * Receives the comments query result from mAsyncHandler through onQueryComplete.
 */
public class ActivityDetails extends MapActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {
	private static final String TAG = ActivityDetails.class.getSimpleName();
	/**
	 * Report shown on screen. Each getReport call rebuilds it, the layout, map and geocoder code
	 * read it, and dropping the pin overwrites its lat, lon and location.
	 */
	private Report mReport;
	private DatabaseManager mDatabaseManager;
	private String mLocale;
	private MapView mMapView;
	private String mInsertLocationText;
	private JsonManager mJsonManager;
	/**
	 * Cursor behind the comments adapter; it is owned here, replaced and closed in
	 * onQueryComplete, and closed in onDestroy.
	 */
	private Cursor mCursor;
	/**
	 * Factor from degrees to the microdegrees GeoPoint uses, e.g. 38.5 degrees becomes 38500000.
	 */
	private static final double LAT_LONG_CONVERTER = 1e6;
	private String mCommentText;
	private Context mContext;
	private SharedPreferences mSharedPreferences;
	private View mCommentButton;
	private ProgressBar mProgressBar;
	private String mPositionError;
	private ListView mListView;
	private Adapter mAdapter;
	private ApplicationCelreport mAppContext;
	/**
	 * Set when the intent carries a notification extra; it makes back navigation open the reports
	 * list.
	 */
	private boolean mStartedByNotification = false;
	private Uri mReportUri;
	/**
	 * Numeric id parsed from the report URI; it is compared with the not-sent id to enable
	 * commenting and is passed to the comment and map-search screens.
	 */
	private int mReportId;
	private MyLocationOverlay mLocationOverlay;
	private View mFooterView;
	private NotifyingAsyncQueryHandler mAsyncHandler;
	/** Why the last place update failed, shown once the geocoder task ends; or null. */
	private String mLocationError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		mAppContext = (ApplicationCelreport) getApplication();
		mDatabaseManager = ApplicationCelreport.getDatabaseManager();
		mLocale = ApplicationCelreport.getLocale();
		// Query results come back to this activity's onQueryComplete.
		mAsyncHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
		
		mContext = getApplicationContext();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mCommentButton = findViewById(R.id.comment_button);
		mFooterView = findViewById(R.id.footer);
		mMapView = (MapView) findViewById(R.id.mapview);
		// Only the stored value hybrid turns on satellite imagery; any other value, or none, keeps
		// the plain map.
		String mapLayer = mSharedPreferences.getString("maps_settings", "map");
		mMapView.setSatellite(mapLayer.equals("hybrid"));
		
		mListView = (ListView) findViewById(R.id.list);
		
		// Update read status of notifications
		SyncService.sendReadState(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unregisterListeners in onPause, so updates are requested only while the
		// screen is in front.
		LocationManagerApp.getInstance().requestLocationUpdates(this);
		mJsonManager = new JsonManager();
		
		mProgressBar.setVisibility(View.VISIBLE);
		// Labels used later by fillLayout and the map toggle are loaded for the locale captured in
		// onCreate.
		mCommentText = mDatabaseManager.getResourcesByLang(mLocale,
						ConstantsApplication.RESOURCE_COMMENT);
		mInsertLocationText = mDatabaseManager
						.getResourcesByLang(mLocale,
						ConstantsApplication.RESOURCE_INSERT_LOCATION);
		mPositionError = mDatabaseManager
						.getResourcesByLang(mLocale,
						ConstantsApplication.RESOURCE_POSITION_ERROR);
		// While offline the map toggle stops reacting to clicks, so the map can't be opened
		// without a network.
		if(!NetworkUtils.isOnline(mContext)){
			ImageView toggleMap = (ImageView) findViewById(R.id.toggle_map);
			toggleMap.setClickable(false);
		}
		
		mReportUri = getIntent().getData();
		// Integer.valueOf throws NumberFormatException if the URI's id segment is not numeric.
		mReportId = Integer.valueOf(ReportContract.Reports.getReportId(mReportUri));

		// getReport fills mReport synchronously here, before the server and geocoder tasks below
		// read its coordinates.
		getReport();
		maybeHideFooter();
		
		// A notification launch first authenticates and downloads the user's reports; once that
		// succeeds, HttpAsyncTask repeats the report load, geocoding and comments query itself.
		if((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("notification"))) {
			mStartedByNotification = true;
			new HttpAsyncTask().execute();
		} else {
			// false: the resolved place is only shown, not sent to the server or saved.
			new GetGeocoderInfoTask(false).execute();
			loadAsyncComments();
		}
	}
	
	/**
	 * Basic permission, compared ignoring case, hides the whole footer; otherwise the comment
	 * button is disabled only for the not-sent report id.
	 */
	private void maybeHideFooter() {
		if(mAppContext.getPermissions().equalsIgnoreCase(ConstantsApplication.PERMISSIONS_BASIC)) {
			// Hide footer for basic user
			mFooterView.setVisibility(View.GONE);
		} else {
			mCommentButton.setEnabled(mReportId != ConstantsApplication.ID_REPORTS_NOT_SENT);
		}
	}
	
	
	/**
	 * Starts the comments query off the UI thread; rows arrive newest first in onQueryComplete,
	 * which hides the progress bar again.
	 */
	private void loadAsyncComments() {
		if(mProgressBar.getVisibility() == View.GONE)
			mProgressBar.setVisibility(View.VISIBLE);
		
		Uri commentsUri = ReportContract.Reports.buildCommentsUriDir(String.valueOf(mReportId));
		
		//Start the query
		mAsyncHandler.startQuery(commentsUri, 
				null, 
				"timestamp DESC");
	}

	/**
	 * Fills the header from mReport, so getReport must have set it first. Each run also marks the
	 * report's comments as old in the database.
	 */
	public void fillLayout() {
		
		// get actual report type
		String type = mDatabaseManager.getReportTypeNameByLang(mLocale, mReport.getCode());
		// update comments new to old
		mDatabaseManager.updateCommentsToOld(mReport.getId());

		TextView textViewComments = (TextView) findViewById(R.id.comments_text);
		textViewComments.setText(mDatabaseManager.getResourcesByLang(mLocale,
						ConstantsApplication.RESOURCE_COMMENTS));

		// set report icon
		ImageView img = (ImageView) findViewById(R.id.icon);
		
		// set report name (type)
		TextView report_type = (TextView) findViewById(R.id.report_type);
		
		// set customer number before
		if(!TextUtils.isEmpty(mReport.getIdCustomer())){
			// A customer id, when present, is prefixed with a space, e.g. 123 and Outage become
			// 123 Outage.
			type = mReport.getIdCustomer() +  " " + type; 
		}
		report_type.setText(type);

		// set time
		TextView report_hour = (TextView) findViewById(R.id.report_hour);
		String time = TimeUtils.getTimeFromTimestamp(mReport.getDatetime());
		report_hour.setText(time);

		// set location text
		TextView report_local = (TextView) findViewById(R.id.report_local);
		// Null or the literal string null gives the unknown-location label, an empty string gives
		// the no-position label, and anything else is shown as is; each case is prefixed with a
		// comma and a space.
		if (mReport.getLocation() != null && mReport.getLocation().compareTo("null") != 0) {
			if (mReport.getLocation().length() == 0) {
				
				report_local.setText(", " + this.mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_NO_POSITION));
			} else {
				report_local.setText(", " + mReport.getLocation());
			}
		} else {
			report_local.setText(", " + mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_UNKNOWN_LOCATION));
		}

		// set comments balloon
		TextView commentsBalloon = (TextView) findViewById(R.id.report_balloon_text);
		// The balloon shows the size of the comment list getReport read from the database, or 0
		// when that list is null.
		if (mReport.getComments() != null) {
			commentsBalloon.setText("" + mReport.getComments().size());
		} else {
			commentsBalloon.setText("0");
		}

		// icon details
		String name = "icon_28_00" + mReport.getCode();

		// set report color
		int status = mReport.getStatus();
		RelativeLayout iconContainer = (RelativeLayout) findViewById(R.id.icon_container);
		
		int universalStatus = mReport.getUniversalStatus();
		// VIP means the permissions equal the advanced value exactly, case-sensitive. It chooses
		// between per-status colours and the universal-status styling below.
		boolean isVip = mAppContext.getPermissions().equals(ConstantsApplication.PERMISSIONS_ADVANCED);
		
		if(!isVip)
		{
			// Non-VIP users see the operator logo instead of the type icon when the universal
			// status is the logo value.
			if(universalStatus == ConstantsApplication.UNIVERSAL_STATUS_LOGO){
				img.setImageResource(R.drawable.state_cell_operator_logo_icon);
			}
			else
			{
				// getIdentifier returns 0 when no drawable has that name, e.g. code 7 looks for
				// icon_28_007. In that case the image is cleared instead of failing.
				int iconID = getResources().getIdentifier(name, "drawable", getPackageName());
				if (iconID == 0) {
					img.setImageBitmap(null);
				} else {
					img.setImageResource(iconID);
				}	
			}
		}
		else{
			// get image for this icon
			int iconID = getResources().getIdentifier(name, "drawable", getPackageName());
			// avoid crash when images don't include for some report type
			if (iconID == 0) {
				img.setImageBitmap(null);
			} else {
				img.setImageResource(iconID);
			}
		}
		
		if(isVip){
			// The background colour follows the report status; a status matching none of the four
			// leaves the current background unchanged.
			if(status == ConstantsApplication.REPORT_STATUS_CLOSED)
				iconContainer.setBackgroundResource(R.drawable.state_cell_green);
			else if(status == ConstantsApplication.REPORT_STATUS_PROGRESS)
				iconContainer.setBackgroundResource(R.drawable.state_cell_yellow);
			else if(status == ConstantsApplication.REPORT_STATUS_OPEN)
				iconContainer.setBackgroundResource(R.drawable.state_cell_red);
			else if(status == ConstantsApplication.REPORT_STATUS_PENDING)
				iconContainer.setBackgroundResource(R.drawable.state_cell_gray);
		} else {  
			// The non-VIP background follows the universal status; values other than open, logo
			// and 0 leave it unchanged.
			if(universalStatus == ConstantsApplication.UNIVERSAL_STATUS_OPEN){
				iconContainer.setBackgroundResource(R.drawable.state_cell_operator_neutral);
			}
			else if(universalStatus == ConstantsApplication.UNIVERSAL_STATUS_LOGO){
				iconContainer.setBackgroundResource(R.drawable.state_cell_operator);
			}
			else if(universalStatus == 0){
				iconContainer.setBackgroundResource(R.drawable.state_cell_gray);
			}
		}
		
		TextView commentButtonText = (TextView) findViewById(R.id.comment_button_text);
		commentButtonText.setText(mCommentText);
		TextView positionErrorText = (TextView) findViewById(R.id.no_location_text);
		positionErrorText.setText(mPositionError);
	}

	/**
	 * Shows the place name above the map. Unlike fillLayout, an empty location is shown as empty
	 * text rather than as the no-position label.
	 */
	public void fillMapLayout() {
		String unknown = mDatabaseManager.getResourcesByLang(mLocale,
						ConstantsApplication.RESOURCE_UNKNOWN_LOCATION);
		// A null location and the literal "null" string map to unknown here.
		String locationName = mReport.getLocation() == null || mReport.getLocation().equals("null") ? unknown
						: mReport.getLocation();
		TextView locationCity = (TextView) findViewById(R.id.location_city);
		locationCity.setText(locationName);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private GeoPoint getPoint(double lat, double lon) {
		// The casts truncate toward zero, so 38.7223456 becomes 38722345 microdegrees.
		return (new GeoPoint((int) (lat * LAT_LONG_CONVERTER),
		 (int) (lon * LAT_LONG_CONVERTER)));
	}

	/**
	 * Loads the row named by mReportUri synchronously on the calling thread, then fills the
	 * header.
	 */
	public void getReport() {
		Log.i(TAG, "report id: " + mReportUri.toString());
		
		// An empty result makes the first getter throw CursorIndexOutOfBoundsException. The catch
		// below handles it, so fillLayout is skipped and mReport stays a blank Report.
		Cursor cursor = getContentResolver().query(mReportUri, null, null, null, null);
		cursor.moveToFirst();
		mReport = new Report();
		try {
			mReport.setCode(cursor.getString(cursor.getColumnIndex("code")));
			mReport.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
			mReport.setHorizontalAccuracy(cursor.getDouble(cursor.getColumnIndex("horizontal_accuracy")));
			mReport.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			mReport.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
			mReport.setLocation(cursor.getString(cursor.getColumnIndex("location")));
			mReport.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
			mReport.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			// The comment list comes from the database directly, not from this provider query.
			mReport.setComments(mDatabaseManager.getCommentsListById(mReport.getId()));
			mReport.setUniversalStatus(cursor.getInt(cursor.getColumnIndex("universal_status")));
			mReport.setIdCustomer(cursor.getString(cursor.getColumnIndex("id_customer")));
			fillLayout();
		} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// Reached on both paths because the catch does not rethrow.
		cursor.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the adapter's cursor is owned here; getReport closes the report cursor itself.
		if (mCursor != null)
			mCursor.close();
	}
	
	/**
	 * Rebuilds the map overlays from scratch each time the map is shown, so old pins and location
	 * layers do not pile up.
	 */
	public void startMarker() {
		// initialize drawable object and set as marker object in mapView
		mMapView.getOverlays().clear();
		mMapView.getController().setCenter(getPoint(mReport.getLat(), mReport.getLon()));
		mMapView.getController().setZoom(17);
		mMapView.setBuiltInZoomControls(true);

		Drawable marker = getResources().getDrawable(R.drawable.map_pin);
		// ItemizedOverlay needs drawable bounds before drawing. They start at the top-left corner,
		// and SitesOverlay.draw re-anchors them.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

		String type = mDatabaseManager.getReportTypeNameByLang(mLocale, mReport.getCode());
		OverlayItem overlayitem = new OverlayItem(getPoint(mReport.getLat(), mReport.getLon()), type, mReport.getDatetime());
		mMapView.getOverlays().add(new SitesOverlay(marker, overlayitem));
		// The user-location layer is created anew on each call, because the overlays were cleared
		// above.
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mLocationOverlay);
	}
	
	/**
	 * Dispatches on the clicked view's id; ids not listed do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_title:
			Intent intent = new Intent(this, ActivityCelreport.class);
			// CLEAR_TOP returns to an existing main screen in the task, closing the activities
			// above it, instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case R.id.toggle_map:
			ImageView img = (ImageView) findViewById(R.id.toggle_map);
			RelativeLayout location = (RelativeLayout) findViewById(R.id.location_info);
			RelativeLayout comment = (RelativeLayout) findViewById(R.id.comment_button);
			TextView commentButtonText = (TextView) findViewById(R.id.comment_button_text);
			TextView locationButtonText = (TextView) findViewById(R.id.location_button_text);
			RelativeLayout locationButton = (RelativeLayout) findViewById(R.id.location_button);
			RelativeLayout noLocation = (RelativeLayout) findViewById(R.id.no_location);
			commentButtonText.setText(mCommentText);
			locationButtonText.setText(mInsertLocationText);

			// Show details
			if (img.isSelected()) {
				// Re-applies the permission rule, because the map branch made the footer visible
				// for every user.
				maybeHideFooter();
				img.setSelected(false);
				getReport();
				loadAsyncComments();
				mMapView.setVisibility(View.GONE);
				location.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				comment.setVisibility(View.VISIBLE);
				locationButton.setVisibility(View.GONE);
				noLocation.setVisibility(View.GONE);
				
			} else {
				// Show location
				img.setSelected(true);
				mFooterView.setVisibility(View.VISIBLE);
				// True for any non-zero latitude, positive or negative. A latitude of exactly 0
				// counts as no position and offers the insert-location button instead of the map.
				if ((mReport.getLat() > 0) || ((mReport.getLat() * -1) > 0)) {
					startMarker();
					mMapView.setVisibility(View.VISIBLE);
					location.setVisibility(View.VISIBLE);
				} else {
					locationButton.setVisibility(View.VISIBLE);
					noLocation.setVisibility(View.VISIBLE);
				}
				mListView.setVisibility(View.GONE);
				comment.setVisibility(View.GONE);
				fillMapLayout();
			}
			break;

		case R.id.comment_button:
			Intent commentIntent = new Intent(this, ActivityWriteComment.class);
			// The comment screen gets the report id and a notification flag.
			commentIntent.putExtra(ConstantsApplication.EXTRA_ID_REPORT_SENT, mReportId);
			commentIntent.putExtra("notification", true);
			startActivity(commentIntent);
			break;

		case R.id.location_button:
			Intent i = new Intent(this, ActivitySearchInMap.class);
			// The map-search screen gets the id, the code and a flag saying it was opened from
			// details.
			i.putExtra("id", mReportId);
			i.putExtra("code", mReport.getCode());
			i.putExtra("came_from_details", true);
			startActivity(i);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Zooms in the map so that all the given points are visible and well-proportioned.
	 */
	public static void zoomInBounds(MapView mapView, GeoPoint... geoPoints) {
		// Builds the bounding box of all points in microdegrees. For example, (10000000, 20000000)
		// and (30000000, 60000000) give spans of 20000000 by 40000000 and a centre of (20000000,
		// 40000000).
		int minLat = Integer.MAX_VALUE;
		int minLong = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int maxLong = Integer.MIN_VALUE;

		for (GeoPoint geoPoint : geoPoints) {
			minLat = Math.min(geoPoint.getLatitudeE6(), minLat);
			minLong = Math.min(geoPoint.getLongitudeE6(), minLong);
			maxLat = Math.max(geoPoint.getLatitudeE6(), maxLat);
			maxLong = Math.max(geoPoint.getLongitudeE6(), maxLong);
		}

		MapController mapController = mapView.getController();
		mapController.zoomToSpan(Math.abs(minLat - maxLat), Math.abs(minLong - maxLong));
		mapController.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLong + minLong) / 2));
	}

	/**
	 * Map layer holding the report pin and letting the user drag it. During a drag the item is
	 * removed from the list and a separate ImageView follows the finger.
	 */
	private class SitesOverlay extends ItemizedOverlay<OverlayItem> {
		/**
		 * Holds the single report item, and is empty while a drag is in progress.
		 */
		private List<OverlayItem> mItems = new ArrayList<OverlayItem>();
		private Drawable marker = null;
		/**
		 * Item being dragged, or null; MOVE and UP are handled only while it is set.
		 */
		private OverlayItem inDrag = null;
		private ImageView dragImage = null;
		/**
		 * Offsets of half the drag image's width and its full height, so its bottom centre lands
		 * on the position instead of its corner.
		 */
		private int xDragImageOffset = 0;
		private int yDragImageOffset = 0;
		/**
		 * Where the finger touched relative to the pin's point, so the image keeps that gap while
		 * moving.
		 */
		private int xDragTouchOffset = 0;
		private int yDragTouchOffset = 0;

		public SitesOverlay(Drawable marker, OverlayItem overlayItem) {
			super(marker);
			this.marker = marker;
			dragImage = (ImageView) findViewById(R.id.drag);
			// The drag ImageView in the layout must carry a drawable for these offsets to be read.
			xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth() / 2;
			yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight();
			mItems.add(overlayItem);
			// populate() must follow every change to mItems, so the overlay re-reads its items
			// through size and createItem.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return (mItems.get(i));
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			// Re-anchors the marker bounds with their bottom centre on the item point for the
			// draws that follow.
			boundCenterBottom(marker);
		}

		@Override
		public int size() {
			return (mItems.size());
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			final int action = event.getAction();
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			boolean result = false;

			if (action == MotionEvent.ACTION_DOWN) {
				for (OverlayItem item : mItems) {
					Point p = new Point(0, 0);

					mapView.getProjection().toPixels(item.getPoint(), p);

					// The hit test uses the touch position relative to the pin's screen point.
					if (hitTest(item, marker, x - p.x, y - p.y)) {
						result = true;
						inDrag = item;
						// Removing the item and repopulating hides the real pin, so only the drag
						// image shows while moving.
						mItems.remove(inDrag);
						populate();

						// The touch offsets are zeroed first so the image starts exactly over the
						// pin, then set so later moves keep the finger's gap. With a 40x60 image
						// the image offsets are 20 and 60; a pin at (100,200) touched at (105,190)
						// gives touch offsets 5 and -10; a move to (150,250) then places the image
						// at margins 125 and 200.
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
				// Subtracting the touch offset maps back to the pin's point rather than the finger
				// before converting pixels to a GeoPoint.
				GeoPoint pt = mapView.getProjection().fromPixels(x - xDragTouchOffset,
				 								   y - yDragTouchOffset);
				OverlayItem toDrop = new OverlayItem(pt, inDrag.getTitle(), inDrag.getSnippet());
				mItems.add(toDrop);
				populate();
				
				// mReport gets the dropped coordinates back in degrees. The geocoder task, with
				// saving on, then resolves the new place and sends it to the server and the
				// database.
				mReport.setLat(pt.getLatitudeE6() / LAT_LONG_CONVERTER);
				mReport.setLon(pt.getLongitudeE6() / LAT_LONG_CONVERTER);
				
				new GetGeocoderInfoTask(true).execute();
				
				inDrag = null;
				result = true;
			}
			// Drag events are consumed; everything else falls through to ItemizedOverlay's own
			// handling.
			return (result || super.onTouchEvent(event, mapView));
		}

		/**
		 * Positions the drag image by its left and top margins, so its layout params must be
		 * RelativeLayout ones.
		 */
		private void setDragImagePosition(int x, int y) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage
		 					.getLayoutParams();
			lp.setMargins(x - xDragImageOffset - xDragTouchOffset, y
		 		- yDragImageOffset - yDragTouchOffset, 0, 0);
			dragImage.setLayoutParams(lp);
		}
	}
	
	/**
	 * Runs on the geocoder task's worker thread. It builds locality and country from the first
	 * address, e.g. Lisbon, Portugal, or else uses the unknown label. It sends that to the server
	 * and, only when that call does not throw, to the local database.
	 */
	private void updateReportLocationOnBoAndLocalDatabase(double lat, double lon, 
														  List<Address> addresses) {
		
		String location; 
		
		if(addresses.size() > 0 && addresses.get(0).getLocality() != null){
			location = addresses.get(0).getLocality()  + ", " + addresses.get(0).getCountryName();
		}
		else{
			location = mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_UNKNOWN_LOCATION);
		}
		
		mReport.setLocation(location);
		
		JsonManager js = new JsonManager();
		ApplicationCelreport app = (ApplicationCelreport) getApplication();
		try {
			js.setReportLocation(app, mReport);
			mDatabaseManager.updateReportLocation(mReport.getId(), mReport.getLocation(), mReport.getLat(), mReport.getLon());
			
		} catch (ErrorException e) {
			e.printStackTrace();
			mLocationError = e.getDescription();
		} catch (IOException e) {
			e.printStackTrace();
			// String.valueOf turns a null message into the text null, so the field is still set
			// and the dialog still appears.
			mLocationError = String.valueOf(e.getMessage());
		}
	}
	
	/*
		Async tasks
	*/

	private class HttpAsyncTask extends AsyncTask<Void, Void, Exception> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
	    @Override
	    protected Exception doInBackground(Void... voids) {
	    	// Returns the thrown exception instead of throwing, so onPostExecute on the UI thread
	    	// can report it; null means both calls succeeded.
	    	Exception e = null;
	    	try {
				 String mobileNumber = mSharedPreferences.getString(ConstantsSharedPrefs.KEY_MOBILE_NUMBER, null);
				 // Authentication runs before the reports are fetched; the mobile number is null
				 // if none was ever stored.
				 mJsonManager.getAuthentication(mAppContext, mobileNumber);
				 mJsonManager.getUserReports(mAppContext);
			} catch (IOException ioException) {
				e = ioException;
				ioException.printStackTrace();
			} catch (ErrorException errorException) {
				e = errorException;
				errorException.printStackTrace();
			}
			return e;
	    }

	    @Override
	    protected void onPostExecute(Exception exception) {
	        super.onPostExecute(exception);
	        mProgressBar.setVisibility(View.GONE);
	        // Only ErrorException and TimeoutException open a dialog; any other failure just hides
	        // the progress bar and leaves the screen as loaded.
	        if(exception != null) {
	        	if(exception instanceof ErrorException) {
					UiUtils.showDialogWithError(ActivityDetails.this,
												((ErrorException) exception).getDescription(),
												null);
				} else if(exception instanceof TimeoutException) {
					UiUtils.showDialogWithError(ActivityDetails.this,
												exception.getMessage(), null);
		        	}
	        } else {
				// After a successful fetch the report is reloaded from the provider, and geocoding
				// and comments proceed as in onResume.
				getReport();
				new GetGeocoderInfoTask(false).execute();
				loadAsyncComments();
	        }
	    }
	}
	
	private class GetGeocoderInfoTask extends 
		AsyncTask<Void, Void, List<Address>>{
		
		/**
		 * True only for the task started by dropping the pin; that task also saves the resolved
		 * place.
		 */
		boolean saveIndatabase;
		
		public GetGeocoderInfoTask(boolean saveInDadatabase){
			saveIndatabase = saveInDadatabase; 
		}
		
		@Override
		protected List<Address> doInBackground(Void... params) {
			Geocoder geocoder = new Geocoder(ActivityDetails.this);
			List<Address> addresses = new LinkedList<Address>();
			try {
				// Asks for up to 10 matches; on IOException the empty list stays, so the screen
				// shows the unknown label.
				addresses = geocoder.getFromLocation(mReport.getLat(), mReport.getLon(), 10);
			} catch (IOException e) {
				e.printStackTrace();
			} 
			// The geocoder answers null when it has no match or no backend service.
			if (addresses == null)
				addresses = new LinkedList<Address>();
			// Save the resolved location of the report
			if(saveIndatabase){
				// Called here on the worker thread because it makes network and database calls.
				updateReportLocationOnBoAndLocalDatabase(mReport.getLat(),
						  								 mReport.getLon(),
						  								 addresses);
			}
	    	return addresses;
		}
		
	    @Override
	    protected void onPostExecute(List<Address> addresses) {
	        super.onPostExecute(addresses);
	        
			TextView city = (TextView) findViewById(R.id.location_city);
			TextView location = (TextView) findViewById(R.id.location);
			String unknown = mDatabaseManager.getResourcesByLang(mLocale,
					ConstantsApplication.RESOURCE_UNKNOWN_LOCATION);
			// Only the first address is used. The city is locality and country, or unknown when
			// locality is null; the street is the thoroughfare, or unknown when that is empty.
			if (addresses.size() > 0) {
				city.setText(addresses.get(0).getLocality() == null ? unknown : addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName());
				String thoroughFare = addresses.get(0).getThoroughfare();
				if (TextUtils.isEmpty(thoroughFare)) {
					location.setText(unknown);
				} else {
					location.setText(thoroughFare);
				}
			} else {
				city.setText(unknown);
				location.setText(unknown);
			}
			// A saving error is shown once and then cleared, so a later task does not repeat it.
			if (mLocationError != null) {
				UiUtils.showDialogWithError(ActivityDetails.this, mLocationError, null);
				mLocationError = null;
			}
	    }
	}

	@Override
	protected void onPause() {
		// Stops the location updates requested in onResume.
		LocationManagerApp.getInstance().unregisterListeners();
		super.onPause();
	}
	
	@Override
	public void onBackPressed(){
		// When opened from a notification, the reports list is started with CLEAR_TOP before this
		// screen finishes, so back leads there.
		if(mStartedByNotification){
			Intent intent = new Intent(this, ActivityReportsList.class);
			intent.putExtra("notification", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.onBackPressed();
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// An empty cursor is closed here and leaves any existing adapter in place. A non-empty one
		// replaces mCursor, closing the one before, and is closed in onDestroy.
		if(cursor.getCount() != 0) {
			if (mCursor != null)
				mCursor.close();
			mCursor = cursor;
			mAdapter = new AdapterComments(mContext, mCursor);
			mListView.setAdapter((ListAdapter) mAdapter);
		} else {
			cursor.close();
		}
		
		// hide progress bar
        mProgressBar.setVisibility(View.GONE);
        
        
		// Mark the report's unread comments as read
		Uri commentsUri = ReportContract.Reports.buildCommentsUriDir(String.valueOf(mReportId));
		// This runs whether or not the query returned rows, and touches only rows whose read is 0.
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// dirty is set alongside read on the same rows.
		values.put("dirty", 1);
		AsyncQueryHandler markReadHandler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onUpdateComplete(int token, Object cookie, int result) {
				// Pushes the new read state once the update finishes, using the application
				// context.
				SyncService.sendReadState(mAppContext);
			}
		};
		markReadHandler.startUpdate(0, null, commentsUri, values, "read= 0", null);
	}

	/**
	 * Left empty, because the read update above uses its own handler's completion callback.
	 */
	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {
		
	}
	
}
