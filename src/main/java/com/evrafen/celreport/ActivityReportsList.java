/*
 * Shows the user's stored reports as a filterable list or as map markers, and at start sends
 * reports and comments that were saved offline to the server. Each result set comes from a
 * database query built from the status bit mask in mCurrentFilter, the incidence code in
 * filterCode and two stored preferences: a count limit and a time range. GetReportTask runs that
 * query off the UI thread, swaps the result into mCursor and then starts SetFiltersCountTask,
 * which refreshes the per-status counts shown on the filter buttons. Whether the user has advanced
 * permissions decides which statuses are offered, how markers are coloured and which counts are
 * taken. The upload, delete and server-refresh tasks start a new GetReportTask once they have
 * changed the database, so the list follows the stored data.
 */
package com.evrafen.celreport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.pojos.Comment;
import com.evrafen.celreport.pojos.Incidence;
import com.evrafen.celreport.pojos.NeighborCellInfo;
import com.evrafen.celreport.pojos.Report;
import com.evrafen.celreport.providers.ReportContract;
import com.evrafen.celreport.utils.TimeUtils;
import com.evrafen.celreport.utils.UiUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pt.vodafone.netreport.R;

/**
 * Extends MapActivity so the layout can host a MapView; that base class makes isRouteDisplayed
 * mandatory.
 */
public class ActivityReportsList extends MapActivity {
    /**
     * Application instance; it supplies the permission string and is passed to every JsonManager
     * call.
     */
    private ApplicationCelreport mAppContext;

    private Context mContext;
    private DatabaseManager mDatabaseManager;
    /**
     * Progress dialog shown only while DeleteReportTask runs; its onPostExecute dismisses it.
     */
    private ProgressDialog mDialog;

    /**
     * Filter button containers; their clicks arrive in onClick and toggle the matching bit of
     * mCurrentFilter.
     */
    private View mRedFilter;
    private View mYellowFilter;
    private View mGreenFilter;

    private TextView mGreenText;

    /**
     * Written only by SetFiltersCountTask when it resets the filter state: each is true when that
     * status has a nonzero count.
     */
    boolean filterGreen = false;
    boolean filterYellow = false;
    boolean filterRed = false;

    private Adapter mAdapter;

    /* Bit mask of the status filters:
    *  Green | Yellow | Red
    *    4   |   2    |  1
    *
    * */
    private int mCurrentFilter = 0;
    /**
     * Cursor that the list adapter and the map markers read; it is replaced only in
     * GetReportTask.onPostExecute, on the UI thread.
     */
    private Cursor mCursor;
    /* previous version of mCursor  */
    private Cursor mPreviousCursor;

    /**
     * Shown while reports load and hidden by a SetFiltersCountTask created with isLast set.
     */
    private ProgressBar mProgressBar;

    /**
     * filterText is the label shown on the type filter; filterTextAll keeps the all-types
     * description read from the database.
     */
    private String filterText;
    private String filterTextAll;
    /**
     * Incidence code to filter by; 0 means every type and is passed to the database as a null
     * code.
     */
    private int filterCode = 0;
    /**
     * Per-status counts written by SetFiltersCountTask on its background thread and read in its
     * onPostExecute.
     */
    private int greenStatus = 0;
    private int yellowStatus = 0;
    private int redStatus = 0;

    /**
     * Set when the launching intent carries a "notification" extra; onBackPressed then reopens the
     * main screen.
     */
    private boolean mStartedByNotification = false;

    /**
     * Turns degrees into the microdegrees GeoPoint takes; for example 38.7223 becomes 38722300,
     * and the int cast drops any further fraction.
     */
    private static final double LAT_LONG_CONVERTER = 1e6;
    private MapView mMapView;
    /**
     * One point per marker, in the same order as mReports; zoomInBounds uses them to fit the map.
     */
    private GeoPoint[] mPoints;
    private List<Overlay> mMapOverlays;
    private ItemizedOverlays mOverlays;
    /**
     * Rebuilt by putMarkers; onBalloonTap indexes it by overlay position, so its order must match
     * the order in which markers were added.
     */
    public static List<Report> mReports;

    /**
     * True when the permission string equals the advanced constant, ignoring case.
     */
    private boolean mIsVip;

    /**
     * Language key for every database lookup of labels, resources and incidence descriptions.
     */
    private String mLocale;

    /**
     * Report chosen by the last long click; DeleteReportTask reads it, so only one pending delete
     * is tracked at a time.
     */
    private int reportID;

    /**
     * Binds views, reads the map layer preference and permissions, picks the first status mask,
     * then starts the first query and the two tasks that send offline reports and comments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reports_list);

        mContext = getApplicationContext();

        mRedFilter = findViewById(R.id.filter_red_bg);
        mYellowFilter = findViewById(R.id.filter_yellow_bg);
        mGreenFilter = findViewById(R.id.filter_green_bg);

        mGreenText = (TextView) findViewById(R.id.filter_green_text);

        mAppContext = (ApplicationCelreport) getApplication();
        mDatabaseManager = ApplicationCelreport.getDatabaseManager();

        mLocale = ApplicationCelreport.getLocale();

        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        mMapView = (MapView) findViewById(R.id.mapview);

        String mapLayer = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                "maps_settings", "map");
        // Satellite imagery only for the "hybrid" value; any other value, including the default
        // "map", shows the plain map.
        mMapView.setSatellite(mapLayer.equals("hybrid"));

        mIsVip = mAppContext.getPermissions().equalsIgnoreCase(ConstantsApplication.PERMISSIONS_ADVANCED);
        mProgressBar.setVisibility(View.VISIBLE);
        // Must run before the extras are read: it resets filterText to the all-types label, and a
        // type passed in the intent then overrides it.
        setFilterTextAndCode();
        // ActivityReportsTypeList opens this list for one report type.
        if (getIntent().hasExtra("code")) {
            filterCode = getIntent().getIntExtra("code", 0);
            filterText = getIntent().getStringExtra("filter");
        }

        // Users without advanced permissions get no yellow status; 5 is green (4) plus red (1).
        if(!mIsVip) {
            mYellowFilter.setVisibility(View.GONE);
            // red and green
            mCurrentFilter = 5;


            mGreenFilter.setBackgroundResource(R.drawable.selector_filter_bt_operator);
            mRedFilter.setBackgroundResource(R.drawable.selector_filter_bt_operator_neutral);
        } else {
            // all statuses
            mCurrentFilter = 7;

            mGreenText.setPadding(0, 0, 0, 0);
            mYellowFilter.setVisibility(View.VISIBLE);
        }

        // The second argument is false, so the counts that follow do not overwrite the initial
        // mask chosen above.
        new GetReportTask(false, false, true, false).execute();

        new SendReportsNotSentYetTask().execute();
        new SendCommentsNotSentYetTask().execute();

    }

    /**
     * Queries again on every resume, so database changes made while the screen was paused appear.
     * Location updates start here and stop in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocationManagerApp.getInstance().requestLocationUpdates(this);
        new GetReportTask(false, false, false, true).execute();
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("notification")) {
            mStartedByNotification = true;
        }
    }

    /**
     * Reads the first row of the all-types incidence for the current language; at least one such
     * row must exist, since the result of moveToFirst is not checked.
     */
    private void setFilterTextAndCode() {
        Cursor cursorIncidence = mDatabaseManager.getIncidencesByLang(mLocale, ConstantsApplication.INCIDENCE_TYPE_ALL);
        cursorIncidence.moveToFirst();
        filterTextAll = cursorIncidence.getString(cursorIncidence.getColumnIndex("description"));
        cursorIncidence.close();
        filterText =  filterTextAll;
    }

    /**
     * Required by MapActivity; no route is drawn on this map.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Dispatches by the id of the clicked view: header, map toggle, the three status filters and
     * the type filter.
     */
    public void onClick(View v) {
        RelativeLayout fGreen = (RelativeLayout) findViewById(R.id.filter_green_bg);
        RelativeLayout fYellow = (RelativeLayout) findViewById(R.id.filter_yellow_bg);
        RelativeLayout fRed = (RelativeLayout) findViewById(R.id.filter_red_bg);

        switch(v.getId()) {
            case R.id.header_title:
                finish();
                break;

            case R.id.toggle_map:
                MapView map = (MapView) findViewById(R.id.mapview);
                ListView list = (ListView) findViewById(R.id.list);
                ImageView img = (ImageView) findViewById(R.id.toggle_map);

                // A selected toggle means the map is showing. Going back to the list recounts the
                // filters; going to the map builds markers from the current mCursor.
                if(img.isSelected()) {
                    img.setSelected(false);
                    map.setVisibility(View.GONE);
                    new SetFiltersCountTask(false, true).execute();
                    list.setVisibility(View.VISIBLE);
                } else {
                    img.setSelected(true);
                    map.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                    populateMap();
                }
                break;

            case R.id.filter_green_bg:
                // The state is read before toggling so the bit follows the new state: a selected
                // green button clears bit 4, an unselected one sets it. The query runs with the
                // reset flag false, so the user's choice is not overwritten by the counts.
                boolean isSelected = fGreen.isSelected();
                fGreen.setSelected(!fGreen.isSelected());
                if(isSelected) {
                    mCurrentFilter &= ~4;
                } else {
                    mCurrentFilter |= 4;
                }

                new GetReportTask(true, false, false, true).execute();
                break;

            case R.id.filter_yellow_bg:
                isSelected = fYellow.isSelected();
                if(isSelected) {
                    mCurrentFilter &= ~2;
                } else {
                    mCurrentFilter |= 2;
                }
                fYellow.setSelected(!fYellow.isSelected());

                new GetReportTask(true, false, false, true).execute();
                break;

            case R.id.filter_red_bg:
                isSelected = fRed.isSelected();
                if(isSelected) {
                    mCurrentFilter &= ~1;
                } else {
                    mCurrentFilter |= 1;
                }
                fRed.setSelected(!isSelected);

                new GetReportTask(true, false, false, true).execute();
                break;

            // Lists every incidence type for the current language in a dialog; choosing one sets
            // filterCode and filterText and queries again.
            case R.id.filter_text_bg:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.LBL_FILTER_SELECTION));

                final Cursor incidencesCursor = mDatabaseManager.getAllIncidencesByLang(mLocale);
                final Adapter adapterReportTypes = new AdapterReportsTypeList(this, incidencesCursor);

                builder.setAdapter((ListAdapter) adapterReportTypes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Incidence incidence = (Incidence) adapterReportTypes.getItem(item);

                        // A new type resets the mask to all statuses; for non-advanced users 7
                        // with bit 2 cleared gives 5. The reset flag is true, so
                        // SetFiltersCountTask then narrows the mask and button selection to the
                        // statuses that have reports of the new type.
                        mCurrentFilter = 7;
                        if(!mIsVip) {
                            mCurrentFilter &= ~2;
                        }
                        filterText = incidence.getDescription();
                        filterCode = Integer.parseInt(incidence.getCode());
                        new GetReportTask(false, true, true, false).execute();

                        Log.v("Adapter", "Code: " + incidence.getCode());
                        // The incidence cursor is closed only after the chosen item has been read
                        // from the adapter; a cancelled dialog closes it below.
                        incidencesCursor.close();
                    }
                });
                // Closing a cancelled dialog's cursor here means it is closed on both ways out of
                // the dialog.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        incidencesCursor.close();
                    }
                });


                AlertDialog alert = builder.create();
                alert.show();

                break;
        }
    }

    /**
     * Turns on zoom controls and keeps the map's overlay list so putMarkers can add to it.
     */
    public void populateMap(){
        mMapView.setBuiltInZoomControls(true);
        mMapOverlays = mMapView.getOverlays();
        putMarkers();

    }

    /**
     * Reads columns by position, 0 to 8 and then 10, so it depends on the column order of the
     * getReportsByStatusAndCode query; column 9 is not read. A null or empty cursor gives an empty
     * list, and afterwards the cursor is left past its last row.
     */
    public List<Report> getReportFromCursor() {
        List<Report> reports = new LinkedList<Report>();

        if(mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();

            do {
                Report report = new Report();
                report.setId(mCursor.getInt(0));
                report.setStatus(mCursor.getInt(1));
                report.setDatetime(mCursor.getString(2));
                report.setCode(mCursor.getString(3));
                report.setHorizontalAccuracy(mCursor.getDouble(4));
                report.setLat(mCursor.getDouble(5));
                report.setLon(mCursor.getDouble(6));
                report.setLocation(mCursor.getString(7));
                report.setUniversalStatus(mCursor.getInt(8));
                report.setIdCustomer(mCursor.getString(10));

                reports.add(report);
            } while(mCursor.moveToNext());
        }

        return reports;
    }

    /**
     * A report at exactly 0.0, 0.0 counts as having no location and is dropped; one with only a
     * zero latitude, such as 0.0, 12.5, is kept. It reads mReports, so that field must be assigned
     * first.
     */
    public List<Report> getOnlyValidLocations() {
        List<Report> result = new LinkedList<Report>();

        for(int i = 0; i < mReports.size(); i++) {
            if(mReports.get(i).getLat() != 0.0 || mReports.get(i).getLon() != 0.0)
                result.add(mReports.get(i));
        }

        return result;
    }

    /**
     * Holds the map markers; tapping a marker's balloon opens the details of the report at the
     * same index in mReports.
     */
    public class ItemizedOverlays extends BalloonItemizedOverlay<MyOverlayItem> {

        private ArrayList<MyOverlayItem> mInternalOverlays = new ArrayList<MyOverlayItem>();
        private Context c;

        public ItemizedOverlays(Drawable defaultMarker, MapView mapView) {
            // boundCenter centres the marker drawable's bounds on its point instead of anchoring
            // it at the bottom.
            super(boundCenter(defaultMarker), mapView);

            c = mapView.getContext();
        }

        /**
         * Every pass is forwarded with shadow false, so no marker shadow is ever drawn.
         */
        @Override
        public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
            super.draw(canvas, mapView, false);
        }

        /**
         * populate is called after each add so the base class reads size and createItem again and
         * knows about the new item.
         */
        public void addOverlay(MyOverlayItem oi, Drawable marker) {

            mInternalOverlays.add(oi);
            oi.setMarker(boundCenter(marker));
            populate();
        }

        @Override
        protected MyOverlayItem createItem(int i) {
            return  mInternalOverlays.get(i);
        }

        @Override
        public int size() {
            return mInternalOverlays.size();
        }

        /**
         * The tapped index is looked up in mReports; it matches because putMarkers adds items in
         * mReports order. The report id becomes a content URI for ActivityDetails.
         */
        @Override
        protected boolean onBalloonTap(int index, OverlayItem item) {
            final Intent intent = new Intent(c, ActivityDetails.class);
            final String reportIdString = String.valueOf(mReports.get(index).getId());
            final Uri reportUri = ReportContract.Reports.buildReportUri(reportIdString);
            intent.setData(reportUri);
            c.startActivity(intent);

            return true;
        }

    }

    /**
     * Rebuilds every marker from mCursor, colouring each by its status and choosing its icon by
     * report code, then zooms the map to fit all the points.
     */
    private void putMarkers(){

        // Clearing first keeps repeated calls, such as each re-query while the map is shown, from
        // stacking old overlays.
        mMapView.getOverlays().clear();

        // mReports must hold the cursor rows before getOnlyValidLocations reads it.
        mReports = getReportFromCursor();
        mReports = getOnlyValidLocations();

        if(mReports!=null){

            MyOverlayItem overlayitem;

            mPoints = new GeoPoint[mReports.size()];
            Drawable defaultIcon = getResources().getDrawable(R.drawable.icon_28_001);
            Drawable defaultBackground = getResources().getDrawable(R.drawable.state_map_green);
            Drawable[] defaultLayers = { defaultBackground, defaultIcon};

            LayerDrawable defaultMarker = new LayerDrawable(defaultLayers);

            mOverlays = new ItemizedOverlays(defaultMarker, mMapView);

            for (int i = 0; i < mReports.size(); i++) {

                Report report = mReports.get(i);

                int lat = (int) (report.getLat() * LAT_LONG_CONVERTER);
                int lon = (int) (report.getLon() * LAT_LONG_CONVERTER);
                GeoPoint point = new GeoPoint(lat,lon);
                mPoints[i] = point;

                int ncomments = mDatabaseManager.getCommentsListById(report.getId()).size();
                // The device locale is turned into the database form, for example "pt_PT" becomes
                // "pt-PT".
                String type = mDatabaseManager.getReportTypeNameByLang(mContext.getResources().getConfiguration().locale.toString().replaceAll("_", "-"), report.getCode());

                String data = TimeUtils.getTimeFromTimestamp(report.getDatetime());

                String title;
                // The customer id, when present, goes in front of the type name in the balloon
                // title.
                if(TextUtils.isEmpty(report.getIdCustomer())) {
                    title = type;
                } else {
                    title = report.getIdCustomer() + " " + type;
                }

                overlayitem = new MyOverlayItem(point, title, data+", " + report.getLocation(), ncomments);

                String code = report.getCode();
                String iconName = "";

                // Codes below 10 pick their own icon: code "3" gives icon_28_003; code "12" falls
                // back to icon_28_009. A code that is not numeric throws NumberFormatException.
                if(Integer.parseInt(code) < 10) {
                    iconName = "icon_28_00"+code;
                } else {
                    iconName = "icon_28_009";
                }

                int status = report.getStatus();
                int uStatus = report.getUniversalStatus();
                // Looks up the drawable by name at run time; Resources.getIdentifier returns 0
                // when no such drawable exists.
                int iconID = getResources().getIdentifier(iconName, "drawable", mContext.getPackageName());
                int backgroundID;

                // Advanced users see the report's own status: pending grey, open red, in progress
                // yellow, closed green.
                if(mIsVip) {
                    switch (status) {
                        case ConstantsApplication.REPORT_STATUS_PENDING:
                            backgroundID = R.drawable.state_map_gray;
                            break;
                        case ConstantsApplication.REPORT_STATUS_OPEN:
                            backgroundID = R.drawable.state_map_red;
                            break;
                        case ConstantsApplication.REPORT_STATUS_PROGRESS:
                            backgroundID = R.drawable.state_map_yellow;
                            break;
                        case ConstantsApplication.REPORT_STATUS_CLOSED:
                            backgroundID = R.drawable.state_map_green;
                            break;
                        default:
                            return;
                    }
                } else {
                    // Other users see the universal status: 0 grey, open neutral, logo in operator
                    // style.
                    switch (uStatus) {
                        case 0:
                            backgroundID = R.drawable.state_map_gray;
                            break;
                        case ConstantsApplication.UNIVERSAL_STATUS_OPEN:
                            backgroundID = R.drawable.state_map_operator_neutral;
                            break;
                        case ConstantsApplication.UNIVERSAL_STATUS_LOGO:
                            backgroundID = R.drawable.state_map_operator;
                            break;
                        default:
                            return;
                    }
                }

                // For the logo status the type icon is replaced by the operator logo icon.
                if(!mIsVip && uStatus == ConstantsApplication.UNIVERSAL_STATUS_LOGO) {
                    iconID = R.drawable.state_map_operator_logo_icon;
                }

                Drawable icon = getResources().getDrawable(iconID);
                Drawable background = getResources().getDrawable(backgroundID);
                // Layer 0 is drawn first, so the coloured background sits under the icon.
                Drawable[] layers = new Drawable[2];

                layers[0] = background;
                layers[1] = icon;

                LayerDrawable marker = new LayerDrawable(layers);

                mOverlays.addOverlay(overlayitem,marker);
                mMapOverlays.add(mOverlays);

            }
            // Fits the view to every point that was placed.
            zoomInBounds(mMapView, mPoints);
        }
    }

    /**
     * Zooms to the smallest box holding all points and centres on it. For (38700000, -9100000) and
     * (38800000, -9000000) the span is 100000 by 100000 and the centre is (38750000, -9050000),
     * with integer division.
     */
    public static void zoomInBounds(MapView view, GeoPoint... bounds) {
        int minLat = Integer.MAX_VALUE, minLong = Integer.MAX_VALUE,
                maxLat = Integer.MIN_VALUE, maxLong = Integer.MIN_VALUE;

        // No points give no bounds; the map stays as it is.
        if (bounds.length == 0) {
            return;
        }

        for (GeoPoint point : bounds) {
            minLat = Math.min(point.getLatitudeE6(), minLat);
            minLong = Math.min(point.getLongitudeE6(), minLong);
            maxLat = Math.max(point.getLatitudeE6(), maxLat);
            maxLong = Math.max(point.getLongitudeE6(), maxLong);
        }

        final MapController controller = view.getController();

        // The span is the box's height and width in microdegrees; an empty point list has already
        // returned above.
        controller.zoomToSpan(Math.abs(minLat - maxLat),
                Math.abs(minLong - maxLong));
        controller.animateTo(new GeoPoint((maxLat + minLat) / 2,
                (maxLong + minLong) / 2));
    }

    /**
     * Adds one item whose label comes from the localized resources table.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 0, 0, mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_MORE));

        return true;
    }

    /**
     * Every item opens MoreActivity, since the menu has only one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        startActivity(new Intent(this, MoreActivity.class));

        return true;
    }

    /**
     * Stops the location updates requested in onResume.
     */
    @Override
    protected void onPause() {
        LocationManagerApp.getInstance().unregisterListeners();
        super.onPause();
    }


    /**
     * Runs the report query off the UI thread and puts the result on the list and, when it is
     * showing, on the map.
     */
    private class GetReportTask extends AsyncTask<Void, Void, Void>{

        boolean setStateOfFiltersContainers;

        /**
         * The second flag is stored and passed to SetFiltersCountTask, where it decides whether
         * the filter buttons and the mask are reset from the counts.
         */
        GetReportTask(boolean showDialog, boolean setStateOfFiltersContainers, boolean onlyCode, boolean userFiltering) {
            this.setStateOfFiltersContainers = setStateOfFiltersContainers;
        }

        /** Becomes mCursor on the UI thread, so overlapping tasks don't close each other's. */
        private Cursor mTaskCursor;

        @Override
        protected Void doInBackground(Void... params) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // "ALL" maps to a limit of 0; any other value is parsed as the count, for example "50"
            // gives 50, and a value that is not numeric throws.
            String value = sharedPreferences.getString("reports_number_filter", "ALL");
            Integer limit;
            if(value.equals("ALL")) {
                // 0 means no limit
                limit = 0;
            } else {
                limit = Integer.valueOf(value);
            }

            String sCode;
            // A code of 0 is sent as null, so the query applies no type condition.
            if(filterCode==0) {sCode=null;} else {sCode=String.valueOf(filterCode);}

            // "ALL" gives no start, so no time condition.
            String since = TimeUtils.getTimestampFromTimeFilter(
                    sharedPreferences.getString("reports_time_filter", "ALL"));

            // The query uses the status mask, the permission level and the time start read above.
            mTaskCursor = mDatabaseManager.getReportsByStatusAndCode(sCode, mCurrentFilter, limit, mIsVip, since);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The old cursor is kept here and closed only once the new one is on the list adapter
            // or the list is hidden, so the list never reads a closed cursor.
            mPreviousCursor = mCursor;
            mCursor = mTaskCursor;

            ListView list = (ListView) findViewById(R.id.list);
            RelativeLayout noResults = (RelativeLayout)findViewById(R.id.no_results);

            ImageView imgMap = (ImageView) findViewById(R.id.toggle_map);
            // With the map showing, markers are rebuilt from the new cursor at once.
            if(imgMap.isSelected()) {
                populateMap();
            }

            // With results, the map toggle becomes usable and the list gets a new adapter over the
            // new cursor.
            if (mCursor.getCount() > 0) {
                imgMap.setClickable(true);

                list.setVisibility(View.VISIBLE);
                noResults.setVisibility(View.GONE);

                mAdapter = new AdapterReportsList(mContext, mCursor, mDatabaseManager);

                list.setAdapter((ListAdapter) mAdapter);
                list.setOnItemClickListener(elementClickListener);
                list.setOnItemLongClickListener(elementLongClickListener);

            } else {
                // With no results, a localized message replaces the list and the map toggle stops
                // reacting.
                noResults.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);

                TextView noReportsText = (TextView)findViewById(R.id.no_reports_text);
                noReportsText.setText(mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_NO_REPORTS));

                imgMap.setClickable(false);
                list.setOnItemClickListener(null);
            }
            if(mPreviousCursor != null) {
                mPreviousCursor.close();
            }

            //set the filters count
            new SetFiltersCountTask(setStateOfFiltersContainers, true).execute();

        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Opens the details screen for the tapped row, using its _id to build the report URI.
     */
    public AdapterView.OnItemClickListener elementClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
            final Cursor cursor = (Cursor) mAdapter.getItem(position);
            // The column index comes from mCursor; it works because the adapter's cursor has the
            // same columns.
            final String reportId = cursor.getString(mCursor.getColumnIndex("_id"));

            final Uri reportUri = ReportContract.Reports.buildReportUri(reportId);
            final Intent intent = new Intent(ActivityReportsList.this, ActivityDetails.class);
            intent.setData(reportUri);
            startActivity(intent);
        }
    };

    public AdapterView.OnItemLongClickListener elementLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            // Moves mCursor to the pressed row and keeps its _id in reportID for DeleteReportTask.
            mCursor.moveToPosition(position);
            reportID=mCursor.getInt(mCursor.getColumnIndex("_id"));

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportsList.this);

            final String textMessage = mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.LBL_DELETE_REPORT);
            final String stringYes = mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_YES);
            final String stringNo = mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_NO);

            // The dialog cannot be cancelled, so only the two buttons close it; the No button does
            // nothing else.
            builder.setMessage(textMessage).setCancelable(false)
                    .setPositiveButton(stringYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new DeleteReportTask().execute();
                            }
                    }).setNegativeButton(stringNo, null);

            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
    };

    /**
     * Deletes a report on the server first and only then from the local database.
     */
    private class DeleteReportTask extends AsyncTask<Void, Void, String>{
        @Override
        protected void onPreExecute() {
            // Indeterminate, with no title; it blocks the screen until onPostExecute dismisses it.
            mDialog = ProgressDialog.show(ActivityReportsList.this, "", getString(R.string.loading), true);
        }

        /**
         * Returns null on success, otherwise the exception's message or the server error
         * description.
         */
        @Override
        protected String doInBackground(Void... params) {
            String error = null;

            JsonManager jsonManager = new JsonManager();
            try {
                jsonManager.deleteReport(mAppContext, reportID);
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (ErrorException e) {
                e.printStackTrace();
                error = e.getDescription();
            }

            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            mDialog.dismiss();
            // On error the local row stays, so the list still shows the report.
            if(error != null) {
                UiUtils.showDialogWithError(ActivityReportsList.this, error, null);
            } else {
                // After the local delete, the user's reports are fetched from the server again and
                // the list is queried with the reset flag true, so the filter buttons follow the
                // new counts.
                mDatabaseManager.deleteReportById(reportID);

                new UpdateUserReportsTask().execute();

                new GetReportTask(true, true, false, false).execute();
            }
        }
    }

    /**
     * Map marker item that also carries the report's comment count.
     */
    public class MyOverlayItem extends OverlayItem{

        public int comments;

        public MyOverlayItem(GeoPoint point, String title, String snippet, int nComments) {
            super(point, title, snippet);
            this.comments =  nComments;
        }

        public int getNComments(){
            return this.comments;
        }

    }

    // Send reports that were offline and not sent yet
    private class SendReportsNotSentYetTask extends AsyncTask<Void, Void, Void>{

        /**
         * Sends each offline report on its own as a one-element list; a failure is logged and the
         * loop goes on to the next row. After each row, publishProgress queries the list again on
         * the UI thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Cursor reportsNotSent = mDatabaseManager.getReportsById(ConstantsApplication.ID_REPORTS_NOT_SENT);
            JsonManager jsonManager = new JsonManager();

            while(reportsNotSent.moveToNext()) {
                LinkedList<Report> reports = new LinkedList<Report>();
                Report report = new Report();
                // The temporary id is what links the report to its stored neighbour cells.
                int tempID = reportsNotSent.getInt(reportsNotSent.getColumnIndex("tempID"));

                report.setTempId(tempID);
                report.setId(reportsNotSent.getInt(reportsNotSent
                        .getColumnIndex("_id")));
                report.setStatus(reportsNotSent.getInt(reportsNotSent
                        .getColumnIndex("status")));
                report.setDatetime(reportsNotSent.getString(reportsNotSent
                        .getColumnIndex("datetime")));
                report.setCode(reportsNotSent.getString(reportsNotSent
                        .getColumnIndex("code")));
                report.setHorizontalAccuracy(reportsNotSent.getDouble(reportsNotSent
                        .getColumnIndex("horizontal_accuracy")));
                report.setLat(reportsNotSent.getDouble(reportsNotSent
                        .getColumnIndex("lat")));
                report.setLon(reportsNotSent.getDouble(reportsNotSent
                        .getColumnIndex("lon")));
                report.setLocation(reportsNotSent.getString(reportsNotSent
                        .getColumnIndex("location")));
                report.setTelephoneType(reportsNotSent.getString(reportsNotSent
                        .getColumnIndex("phoneType")));
                report.setNetworkType(reportsNotSent.getString(reportsNotSent
                        .getColumnIndex("networkType")));
                report.setCellIdentifier(reportsNotSent.getInt(reportsNotSent
                        .getColumnIndex("cid")));
                report.setLocalAreaCode(reportsNotSent.getInt(reportsNotSent
                        .getColumnIndex("lac")));
                report.setStationId(reportsNotSent.getInt(reportsNotSent
                        .getColumnIndex("stationId")));
                report.setStationLatitude(reportsNotSent.getDouble(reportsNotSent
                        .getColumnIndex("stationLat")));
                report.setStationLongitude(reportsNotSent.getDouble(reportsNotSent
                        .getColumnIndex("stationLon")));
                report.setNetworkId(reportsNotSent.getInt(reportsNotSent
                        .getColumnIndex("networkId")));
                report.setSystemId(reportsNotSent.getInt(reportsNotSent
                        .getColumnIndex("systemId")));

                // Neighbour cells are read through the content provider by temporary id, not by
                // _id, and added to the report before sending.
                Uri reportNetworkInfoUriDir = ReportContract.Reports.buildNeighborCellsUriDir(String.valueOf(report.getTempId()));
                Cursor networkCellInfoCursor = getContentResolver().query(reportNetworkInfoUriDir, null, null, null, null);

                while(networkCellInfoCursor.moveToNext()) {
                    NeighborCellInfo entry = new NeighborCellInfo();

                    entry.setType(networkCellInfoCursor.getString(networkCellInfoCursor
                            .getColumnIndex("type")));
                    entry.setCid(networkCellInfoCursor.getInt(networkCellInfoCursor
                            .getColumnIndex("cid")));
                    entry.setLac(networkCellInfoCursor.getInt(networkCellInfoCursor
                            .getColumnIndex("lac")));
                    entry.setPsc(networkCellInfoCursor.getInt(networkCellInfoCursor
                            .getColumnIndex("psc")));
                    entry.setRssi(networkCellInfoCursor.getInt(networkCellInfoCursor
                            .getColumnIndex("rssi")));

                    report.getNeighboringCellInfo().add(entry);
                }
                networkCellInfoCursor.close();

                reports.add(report);

                try {
                    jsonManager.setReport((ApplicationCelreport)getApplication(), reports, true);
                } catch (ErrorException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                publishProgress();
            }

            reportsNotSent.close();
            return null;
        }

        /**
         * Each sent report triggers a fresh query so the list shows its new state.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            new GetReportTask(false, false, true, false).execute();
        }

        /**
         * Once every row is sent, the user's reports are fetched from the server.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            new UpdateUserReportsTask().execute();
        }
    }

    /**
     * Sends each offline comment to the server, wrapped in a Report that carries only that comment
     * and its report id; failures are logged and the loop continues.
     */
    private class SendCommentsNotSentYetTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {

            Cursor commentsNotSent = mDatabaseManager.getAllCommentsById(ConstantsApplication.ID_COMMENTS_NOT_SENT);
            JsonManager jsonManager = new JsonManager();

            while(commentsNotSent.moveToNext()){
                Report report = new Report();
                Comment comment = new Comment();

                // The own flag is stored as an integer; 1 means true.
                comment.setOwn(commentsNotSent.getInt(commentsNotSent.getColumnIndex("own")) == 1);
                comment.setReportId(commentsNotSent.getInt(commentsNotSent.getColumnIndex("report_id")));
                comment.setText(commentsNotSent.getString(commentsNotSent.getColumnIndex("text")));
                comment.setTimestamp(commentsNotSent.getString(commentsNotSent.getColumnIndex("timestamp")));

                LinkedList<Comment> comments = new LinkedList<Comment>();
                comments.add(comment);
                report.setId(commentsNotSent.getInt(commentsNotSent.getColumnIndex("report_id")));
                report.setComments(comments);

                boolean updateComment = true;

                try {
                    jsonManager.setReportComment((ApplicationCelreport) getApplication(), report, updateComment);
                } catch (ErrorException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            commentsNotSent.close();
            return null;
        }

        /**
         * Queries the list again once all comments have been tried.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            new GetReportTask(false, false, true, false).execute();
        }
    }

    /**
     * Fetches the user's reports through JsonManager and then queries the list with the reset flag
     * true.
     */
    private class UpdateUserReportsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            JsonManager jsonManager = new JsonManager();
            try {
                jsonManager.getUserReports((ApplicationCelreport) getApplication());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ErrorException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            new GetReportTask(false, true, true, false).execute();
        }
    }

    /**
     * Counts reports per status for the current type and shows the counts on the filter buttons;
     * when asked, it also resets the buttons' selection and the mask from those counts.
     */
    private class SetFiltersCountTask extends AsyncTask<Void, Void, Void> {
        boolean setStateOfFiltersContainers = false;
        boolean isLast = false;

        public SetFiltersCountTask(boolean setStateOfFiltersContainers, boolean isLast) {
            this.setStateOfFiltersContainers = setStateOfFiltersContainers;
            this.isLast = isLast;
        }

        /**
         * Shows the progress bar again when this is the task that will hide it.
         */
        @Override
        protected void onPreExecute() {
            if (isLast && mProgressBar.getVisibility() == View.GONE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Red counts open reports and yellow counts in-progress ones, the latter always with the
         * advanced flag; green counts closed reports for advanced users and the logo universal
         * status for others.
         */
        @Override
        protected Void doInBackground(Void... params) {

            String sCode;
            if (filterCode == 0) {
                sCode = null;
            } else {
                sCode = String.valueOf(filterCode);
            }
            redStatus = mDatabaseManager.getReportsStatusCount(sCode, ConstantsApplication.REPORT_STATUS_OPEN, mIsVip);
            yellowStatus = mDatabaseManager.getReportsStatusCount(sCode, ConstantsApplication.REPORT_STATUS_PROGRESS, true);
            greenStatus = mDatabaseManager.getReportsStatusCount(sCode, mIsVip ? ConstantsApplication.REPORT_STATUS_CLOSED : ConstantsApplication.UNIVERSAL_STATUS_LOGO, mIsVip);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            TextView filterTextView;
            RelativeLayout filterRedContainer, filterGreenContainer, filterYellowContainer;

            filterTextView = (TextView)findViewById(R.id.filter_text);
            filterTextView.setText(filterText);

            filterRedContainer = (RelativeLayout) findViewById(R.id.filter_red_bg);
            filterGreenContainer = (RelativeLayout) findViewById(R.id.filter_green_bg);
            filterYellowContainer = (RelativeLayout) findViewById(R.id.filter_yellow_bg);

            // A status with no reports cannot be clicked.
            filterGreenContainer.setClickable(greenStatus != 0);
            filterRedContainer.setClickable(redStatus != 0);
            filterYellowContainer.setClickable(yellowStatus != 0);

            // Each bit follows its count: red 3, yellow 0, green 5 gives the mask 1 plus 4, which
            // is 5, with yellow deselected.
            if (setStateOfFiltersContainers) {
                filterGreen = greenStatus != 0;
                filterRed = redStatus != 0;
                filterYellow = yellowStatus != 0;

                if(filterGreen) {
                    mCurrentFilter |= 4;
                } else {
                    mCurrentFilter &= ~4;
                }
                if(filterRed) {
                    mCurrentFilter |= 1;
                } else {
                    mCurrentFilter &= ~1;
                }
                if(filterYellow) {
                    mCurrentFilter |= 2;
                } else {
                    mCurrentFilter &= ~2;
                }

                filterGreenContainer.setSelected(greenStatus != 0);
                filterRedContainer.setSelected(redStatus != 0);
                filterYellowContainer.setSelected(yellowStatus != 0);
            }

            TextView greenText, redText, yellowText;
            greenText = (TextView) findViewById(R.id.filter_green_text);
            redText = (TextView) findViewById(R.id.filter_red_text);
            yellowText = (TextView) findViewById(R.id.filter_yellow_text);

            greenText.setText(String.valueOf(greenStatus));
            yellowText.setText(String.valueOf(yellowStatus));
            redText.setText(String.valueOf(redStatus));

            // Hides the progress bar shown at creation or in onPreExecute.
            if (isLast) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When opened from a notification, the main screen is started with CLEAR_TOP before this
     * screen closes, so Back leads there.
     */
    @Override
    public void onBackPressed() {
        if (mStartedByNotification) {
            Intent intent = new Intent(this, ActivityCelreport.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.onBackPressed();
    }


}
