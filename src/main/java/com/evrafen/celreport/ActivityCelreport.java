/*
 * Builds and runs the main menu screen. On creation it checks GPS and connectivity, loads the
 * localized incidence tiles from the database into a fixed set of layout slots, and shows the
 * report-list button according to the stored permissions. Tapping a tile selects it, tracked
 * through mLastViewSelected, and enables the send button. The others tile opens a sliding drawer
 * with more incidences, and the app tile launches another app or a web page. Sending runs a
 * background task that builds one Report from the latest location and network info, then opens a
 * sent or not-sent screen. On each resume while online, another task authenticates, registers for
 * push messages and fetches notifications, then refreshes the badge and rebuilds the tiles.
 */
package com.evrafen.celreport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.TextView;
import android.widget.Toast;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.constants.ConstantsSharedPrefs;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.pojos.Incidence;
import com.evrafen.celreport.pojos.Report;
import com.evrafen.celreport.utils.NetworkInfoUtils;
import com.evrafen.celreport.utils.NetworkUtils;
import com.evrafen.celreport.utils.SharedPrefsUtils;
import com.evrafen.celreport.utils.TimeUtils;
import com.evrafen.celreport.utils.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.TimeoutException;

import pt.vodafone.netreport.R;

/**
 * Main menu.
 * 
 */
public class ActivityCelreport extends Activity {

    private static final String TAG = "ActivityCelreport";
    private Button mReportSendButton, mButtonListReports, mButtonNotifications;
    /**
     * The tile or drawer row tapped most recently. Its tag holds the incidence code that the send
     * task reads, so it must be set before the send button can be enabled.
     */
    private View mLastViewSelected;
    /**
     * Holds the arrow drawn on the others tile. It is built on the first fill and moved on later
     * fills, so rebuilding the tiles never adds a second arrow.
     */
    private RelativeLayout mArrowOthersContainer;
    private ImageView mIncidenceOthersArrow;
    private SlidingDrawer mSlidingDrawer;
    private ProgressBar mProgressBar;
    /**
     * Recreated for each send and always holds exactly one report, in the list form that
     * JsonManager.setReport takes.
     */
    private LinkedList<Report> mReportToSend;
    private Context mContext;
    private DatabaseManager mDatabaseManager;
    private JsonManager mJsonManager;
    private ProgressDialog mDialog;
    private LinearLayout mCurrentViewIncidence;
    private TextView mIncidenceTitle;
    /**
     * Language key used for every text lookup in the database; it is read again in onResume.
     */
    private String mLocale;
    /**
     * Backing list for the drawer adapter. It is cleared and refilled on each tile rebuild, and
     * the adapter reads it by position.
     */
    private ArrayList<Incidence> mOtherIncidences = new ArrayList<Incidence>();
    /**
     * Only null is tested here, so any non-null value, even an empty one, shows the report-list
     * button.
     */
    private String mUserPermissions;
    private ApplicationCelreport mAppContext;
    private SharedPreferences mSharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main_view);
        mContext = getApplicationContext();
        mDatabaseManager = ApplicationCelreport.getDatabaseManager();
        mLocale = ApplicationCelreport.getLocale();
        mJsonManager = new JsonManager();
        mAppContext = (ApplicationCelreport) getApplication();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Order matters here. Both checks use mDatabaseManager and mLocale, set above. initViews
        // must run before the permission and tile methods, which use the buttons and drawer it
        // looks up.
        checkGPSEnabled();
        checkIfUserIsOnline();
        initViews();
        // Runs before the permission check below, which reads getPermissions from the same
        // application object.
        SharedPrefsUtils.useTokenAndPermissionsFromSharedPrefs(mAppContext);
        setReportListFromUserPermissions();
        fillIncidencesAndResourcesUI();
    }

    /**
     * OnResume defined to start requestLocationUpdates when the app is not in
     * background.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The language may have been changed in More; the tiles rebuilt below follow it.
        mLocale = ApplicationCelreport.getLocale();
        // Location and signal updates start here and stop in onPause, so they run only while this
        // screen is in front.
        LocationManagerApp.getInstance().requestLocationUpdates(this);
        mAppContext.startUpdatingSignalStrength();
        
        // When offline the task is skipped, so the badge and tiles keep the values from the last
        // fill.
        if(NetworkUtils.isOnline(this)){
            new HttpAsyncTask().execute();
        }
    }

    /**
     * Register to C2DM.
     */
    private void registerC2dm() {
        // The "app" extra is a broadcast PendingIntent that identifies this app, and "sender"
        // names the account that pushes messages. This is called from HttpAsyncTask only after
        // getAuthentication returns without throwing.
        Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        regIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        regIntent.putExtra("sender", "reports@sender.example");
        // The C2DM registration service lives in the Google services framework package.
        regIntent.setPackage("com.google.android.gsf");
        startService(regIntent);
    }

    /**
     * Check if exists connection active, if not it will show a toast warning
     * user he is offline.
     */
    private void checkIfUserIsOnline() {
        if (!NetworkUtils.isOnline(this)) {
            // The warning text is localized from the database, not from string resources.
            String messageOffline = mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_OFFLINE);
            Toast toast = Toast.makeText(this, messageOffline, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Get the Incidences from DB and fill them in the Menu if they don't exist
     * they will not be filled.
     */
    @SuppressWarnings("deprecation")
    private void fillIncidencesAndResourcesUI() {
        // This runs from onCreate and again after each HttpAsyncTask, so every step below must
        // cope with tiles that were already filled.
        mReportSendButton.setText(mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_SEND_REPORT));

        // Counts filled slots and indexes INCIDENCES_ID. The app tile later takes the next free
        // slot without raising this count.
        int countIncidences = 0;
        View otherIncidencesView = null;
        View iconIncidenceView = null;
        View textIncidenceView = null;
        
        Cursor incidencesCursor = mDatabaseManager.getIncidencesByLang(mLocale, ConstantsApplication.INCIDENCE_TYPE_DEFAULT);
        if (incidencesCursor != null) {         
            // Stops when either the rows or the layout slots run out. For example, with 5 slot ids
            // and 7 rows, only the first 5 rows are shown.
            while (incidencesCursor.moveToNext() && countIncidences < ConstantsApplication.INCIDENCES_ID.length) {
                
                // Resolves the layout view of the slot at countIncidences.
                int viewID = getResources().getIdentifier(
                        String.valueOf(ConstantsApplication.INCIDENCES_ID[countIncidences]), null,
                        mContext.getPackageName());
                
                mCurrentViewIncidence = (LinearLayout) findViewById(viewID);
                countIncidences++;

                ImageView incidenceImage = (ImageView) mCurrentViewIncidence
                        .findViewById(R.id.reportImage);
                mIncidenceTitle = (TextView) mCurrentViewIncidence.findViewById(R.id.reportName);

                String iconToUse = incidencesCursor.getString(incidencesCursor
                        .getColumnIndex("icon"));
                // For icon_07, length is 7 and index is 4, so substring(4, 7) gives _07. The
                // underscore is kept and PREFIX_ICONS goes in front before the drawable lookup.
                int length = iconToUse.length(); // icon_00
                int index = iconToUse.indexOf('_'); // _00
                String selected = iconToUse.substring(index, length);
                String iconFinal = new StringBuilder().append(ConstantsApplication.PREFIX_ICONS).append(selected)
                        .toString();
                int iconID = getResources().getIdentifier(iconFinal, "drawable",
                        mContext.getPackageName());

                String incidenceId = incidencesCursor.getString(incidencesCursor
                        .getColumnIndex("code"));
                       
                incidenceImage.setBackgroundResource(iconID);
                mIncidenceTitle.setText(incidencesCursor.getString(incidencesCursor
                        .getColumnIndex("description")));
                              
                // The tag holds the incidence code. onClickIncidence compares it with the others
                // code, and the send task copies it into the report.
                mCurrentViewIncidence.setTag(incidenceId);

                // Keeps the others tile, its icon and its label so the code after the loop can
                // show or hide them, depending on whether other incidences exist.
                if (incidenceId.equalsIgnoreCase(ConstantsApplication.INCIDENCE_OTHERS_CODE)) {
                    otherIncidencesView = mCurrentViewIncidence; //get layout Tag otherIncidences
                    iconIncidenceView = otherIncidencesView.findViewById(R.id.reportImage); //get linear layout image pressed
                    textIncidenceView= otherIncidencesView.findViewById(R.id.reportName); // get linear layout text pressed
                    
                    // The first fill builds the container and arrow and adds them. Later fills
                    // only move the existing container.
                    if (mArrowOthersContainer == null) {
                        mArrowOthersContainer = new RelativeLayout(mContext);
                        mIncidenceOthersArrow = new ImageView(mContext);

                        RelativeLayout.LayoutParams relativeContainerParams = new RelativeLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                        relativeContainerParams.addRule(RelativeLayout.CENTER_VERTICAL,
                                RelativeLayout.TRUE);
                        relativeContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                                RelativeLayout.TRUE);

                        arrowParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        // Layout margins are in pixels, so this gap does not scale with screen
                        // density.
                        arrowParams.bottomMargin = 10;

                        mArrowOthersContainer.setLayoutParams(relativeContainerParams);
                        mIncidenceOthersArrow.setLayoutParams(arrowParams);
                        mIncidenceOthersArrow.setBackgroundResource(R.drawable.others_arrow);

                        mCurrentViewIncidence.addView(mArrowOthersContainer);
                        mArrowOthersContainer.addView(mIncidenceOthersArrow);
                    }else { //put Arrow at the end
                    
                        // Removing first is required because addView throws IllegalStateException
                        // for a view that already has a parent.
                        mCurrentViewIncidence.removeView(mArrowOthersContainer);
                        mCurrentViewIncidence.addView(mArrowOthersContainer);
                    }                    
                }
                mCurrentViewIncidence.setVisibility(View.VISIBLE);          
            }
            incidencesCursor.close();
        } else {
            Log.w(TAG, "There are no incidences in database.");
        }

        // Only the first app-type row is used, and only if a slot is still free. It gets a fixed
        // icon and is tagged with INCIDENCE_TYPE_APP itself instead of a code, which is how
        // onClickIncidence recognizes it.
        Cursor appIncidencesCursor = mDatabaseManager.getIncidencesByLang(mLocale, ConstantsApplication.INCIDENCE_TYPE_APP);
        if (appIncidencesCursor.moveToFirst() && countIncidences < ConstantsApplication.INCIDENCES_ID.length) {
           
            int viewID = getResources().getIdentifier(
                    String.valueOf(ConstantsApplication.INCIDENCES_ID[countIncidences]), null,
                    mContext.getPackageName());
            mCurrentViewIncidence = (LinearLayout) findViewById(viewID);
            ImageView incidenceImage = (ImageView) mCurrentViewIncidence
                    .findViewById(R.id.reportImage);
            incidenceImage.setBackgroundResource(R.drawable.icon_vdf);
            
            mIncidenceTitle = (TextView) mCurrentViewIncidence.findViewById(R.id.reportName);
            mIncidenceTitle.setText(appIncidencesCursor.getString(appIncidencesCursor
                    .getColumnIndex("description")));
            mCurrentViewIncidence.setTag(ConstantsApplication.INCIDENCE_TYPE_APP);
            mCurrentViewIncidence.setVisibility(View.VISIBLE);
        }
        appIncidencesCursor.close();

        // The drawer is set up only when the default incidences did not fill every slot. The app
        // tile does not count toward this.
        if (countIncidences != ConstantsApplication.INCIDENCES_ID.length) {
            Cursor otherIncidencesCursor = mDatabaseManager.getIncidencesByLang(mLocale, ConstantsApplication.INCIDENCE_TYPE_OTHERS);
            // cleaning incidences
            mOtherIncidences.clear();
            // Needs the others tile found in the loop. Without it, the drawer list stays empty
            // because mOtherIncidences was just cleared.
            if (otherIncidencesCursor != null && otherIncidencesView != null) {
                
                if (otherIncidencesCursor.getCount() != 0) {
                    
                    while (otherIncidencesCursor.moveToNext()) {
                        Incidence incidence = new Incidence();
                        incidence.setCode(otherIncidencesCursor.getString(otherIncidencesCursor
                                .getColumnIndex("code")));
                        incidence.setDescription(otherIncidencesCursor.getString(otherIncidencesCursor
                                .getColumnIndex("description")));
                        mOtherIncidences.add(incidence);
                    }
                    // With entries, the others tile is clickable and its icon, arrow and label are
                    // shown. With none, the tile is disabled and all three become INVISIBLE rather
                    // than GONE, so the tile keeps its space in the layout.
                    otherIncidencesView.setEnabled(true);
                    iconIncidenceView.setVisibility(View.VISIBLE);
                    mIncidenceOthersArrow.setVisibility(View.VISIBLE);
                    textIncidenceView.setVisibility(View.VISIBLE);
                } else {
                    otherIncidencesView.setEnabled(false);
                    iconIncidenceView.setVisibility(View.INVISIBLE);
                    mIncidenceOthersArrow.setVisibility(View.INVISIBLE);
                    textIncidenceView.setVisibility(View.INVISIBLE);
                }
            } else {
                Log.w(TAG, "There are no incidences in database.");
            }
            if (otherIncidencesCursor != null) {
                otherIncidencesCursor.close();
            }

            ListView othersList = (ListView) findViewById(R.id.listview);
            TextView handleText = (TextView) findViewById(R.id.handle_text);
            
            handleText.setText(mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_OTHERS));
            // A new adapter is set on each fill, always over the same mOtherIncidences list.
            othersList.setAdapter(new ListViewOtherIncidences(mOtherIncidences));

            // Closing the drawer hides it, clears the selection and disables sending. A drawer row
            // that was picked and then left behind therefore can't be sent.
            mSlidingDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {

                @Override
                public void onDrawerClosed() {
                    mSlidingDrawer.setVisibility(View.GONE);
                    mLastViewSelected.setSelected(false);
                    mReportSendButton.setEnabled(false);
                }
            });
        }
    }

    /**
     * Call this method to send the incidences has been pressed.
     * 
     * @param v
     */
    public void onClickIncidence(View v) {
    
        // Tapping the selected view again deselects it. Tapping another view moves the selection,
        // so at most one stays selected. In both cases mLastViewSelected ends up as v.
        if (v.isSelected()) {
            v.setSelected(false);
            mReportSendButton.setEnabled(false);
            mLastViewSelected = v;
        } else {
            if (mLastViewSelected != null) {
                mLastViewSelected.setSelected(false);
            }
            v.setSelected(true);
            mReportSendButton.setEnabled(true);
            mLastViewSelected = v;
        }
        
        String tag = v.getTag().toString();
        
        // The others tile only opens the drawer. Sending stays off until a row inside the drawer
        // is chosen.
        if (tag.equalsIgnoreCase(ConstantsApplication.INCIDENCE_OTHERS_CODE)) {
            mReportSendButton.setEnabled(false);
            mSlidingDrawer.setVisibility(View.VISIBLE);
            mSlidingDrawer.animateOpen();
        } else if (tag.equalsIgnoreCase(ConstantsApplication.INCIDENCE_TYPE_APP)) {
            // First tries the activity named package + ".Main" inside the stored package; for
            // example, package x.y gives class x.y.Main. If that activity isn't found, it falls
            // back to the stored web address.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mAppContext);
            String web = pref.getString("web", "");
            String androidPackage = pref.getString("android", "");
            try {
                Intent intent = new Intent();
                intent.setClassName(androidPackage, androidPackage + ".Main");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Without a stored web address, nothing opens.
                if (!TextUtils.isEmpty(web)) {
                    Uri webUri = Uri.parse(web);
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                    startActivity(webIntent);
                }
            }
            // The app tile never stays selected, so it can never become a report code.
            v.setSelected(false);
            mReportSendButton.setEnabled(false);
            mLastViewSelected = v;
        }
    }

    /**
     * Get the report list and show it only if user can see their previous
     * reports if not will be hidden this button.
     */
    private void setReportListFromUserPermissions() {
        mUserPermissions = mAppContext.getPermissions();
        
        if (mUserPermissions != null) {
            mButtonListReports.setVisibility(View.VISIBLE);
        } else {
            mButtonListReports.setVisibility(View.GONE);
        }
    }

    /**
     * Init Views and their values.
     */
    private void initViews() {
   
        // The bar is visible only while HttpAsyncTask runs.
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(true);
    
        mReportSendButton = (Button) findViewById(R.id.button_send_report);
        // Stays disabled until a tile or drawer row is selected.
        mReportSendButton.setEnabled(false);
        mButtonListReports = (Button) findViewById(R.id.header_list_reports);
        mButtonNotifications = (Button) findViewById(R.id.header_notifications);

        mSlidingDrawer = (SlidingDrawer) findViewById(R.id.sliding);
        // close() shuts the drawer at once, without the animation that onBackPressed uses.
        if (mSlidingDrawer.isOpened()) {
            mSlidingDrawer.close();
        }
        mReportSendButton.setOnClickListener(mReportButtonSendListener);

        if (mLastViewSelected != null) {
            mLastViewSelected.setSelected(false);
        }
    }

    /**
     * Button Send Report Listener
     */
    private View.OnClickListener mReportButtonSendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            new SendReportAsyncTask().execute();
        }
    };

    /**
     * Call this method to send the Menu Buttons has been pressed.
     * 
     * @param v
     */
    public void onClick(View v) {
        // Handles the header buttons; any other id is ignored.
        switch (v.getId()) {

            case R.id.header_list_reports:
                startActivity(new Intent(mContext, ActivityReportsList.class));
                break;

            case R.id.header_notifications:
                startActivity(new Intent(mContext, NotificationsActivity.class));
                break;

            default:
                break;
        }
    }

    /**
     * Start the Not Report Sent activity.
     */
    private void startActivityReportNotSent() {
        // Passes the selected view's incidence code to the next screen. The send task calls this
        // when there is no location or it is too old.
        Intent intent = new Intent(mContext, ActivityReportNotSent.class);
        intent.putExtra(ConstantsApplication.EXTRA_INCIDENCE_CODE, (String) mLastViewSelected.getTag());
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before API level 5 the platform never calls onBackPressed, so the back key is routed to
        // it here. On later versions it arrives through super.onKeyDown.
        if (Build.VERSION.SDK_INT < 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back first closes an open drawer; only a press with the drawer closed finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (mSlidingDrawer != null) {
            if (mSlidingDrawer.isOpened()) {
                mSlidingDrawer.animateClose();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * OnPause unregisters all listeners.
     */
    @Override
    protected void onPause() {
        // Mirrors onResume, so location and signal listeners stop while the screen is in the
        // background.
        LocationManagerApp.getInstance().unregisterListeners();
        mAppContext.stopUpdatingSignalStrength();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, " onDestroy called");
        super.onDestroy();
    }

    /**
     * Check if GPS is enabled in the device.
     */
    private void checkGPSEnabled() {
        // The flag is set whether or not GPS was on. While it stays set, neither the provider test
        // nor the dialog runs again.
        if (!ApplicationCelreport.isAskedGpsConnected()) {
            LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showGPSDisabledAlertToUser();
            }
            ApplicationCelreport.setAskedGpsConnected(true);
        }
    }

    /**
     * If GPS is disabled this method will create an Alert Builder to ask user
     * to enable it.
     */
    private void showGPSDisabledAlertToUser() {
        // The dialog can't be cancelled, so the user must answer. Yes opens the location settings;
        // No only closes the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        
        alertDialogBuilder
                .setMessage(mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.LBL_ACTIVATE_GPS))
                .setCancelable(false)
                .setPositiveButton(
                        mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_YES),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        
        alertDialogBuilder.setNegativeButton(
                mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_NO),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
       
        // Adds a single item with no ids; any selection goes to MoreActivity.
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_MORE));
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Every item opens MoreActivity, whatever its id.
        startActivity(new Intent(this, MoreActivity.class));
        return true;
    }

    /**
     * Async Task to send the report.
     */
    private class SendReportAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the work starts. Cancelling only closes the dialog;
            // the task keeps running.
            mDialog = ProgressDialog.show(ActivityCelreport.this, "", getString(R.string.loading),
                    true);
            mDialog.setCancelable(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            Location lastKnownLocation = ((ApplicationCelreport) getApplication())
                    .getLastLocation();

            if (lastKnownLocation != null) {
    
                // A report is built only when the fix is younger than MAX_TIME_FOR_LAST_LOCATION
                // milliseconds. For example, a fix taken 60000 ms ago passes a limit of 120000,
                // because 60000 < 120000.
                if (System.currentTimeMillis() - lastKnownLocation.getTime() < ConstantsApplication.MAX_TIME_FOR_LAST_LOCATION) {
                  
                    JsonManager jsonM = new JsonManager();
                    mReportToSend = new LinkedList<Report>();
                    Report report = new Report();
                    report.setDatetime(TimeUtils.getActualTimestamp());
                    // The code comes from the selected tile or drawer row, whichever was tapped
                    // last.
                    report.setCode((String) mLastViewSelected.getTag());
                    report.setHorizontalAccuracy(lastKnownLocation.getAccuracy());
                    report.setLat(lastKnownLocation.getLatitude());
                    report.setLon(lastKnownLocation.getLongitude());
                    report.setLocation(LocationManagerApp.getCityName(mContext, lastKnownLocation));
                    report.setWifi(NetworkUtils.isWifiConnected(mAppContext));
                    NetworkInfoUtils.fillReportNetworkInfo(getBaseContext(), report);
                    mReportToSend.add(report);
                    Intent intent = new Intent(mContext, ActivityReportSent.class);

                    // On success, the id returned by the server goes to the sent screen. On
                    // ErrorException or IOException, the error flag is set instead, and the same
                    // screen opens either way.
                    try {
                        int idReport = jsonM.setReport(((ApplicationCelreport) getApplication()),
                                mReportToSend);
                        intent.putExtra(ConstantsApplication.EXTRA_ID_REPORT_SENT, idReport);
                    } catch (ErrorException e) {
                        intent.putExtra(ConstantsApplication.EXTRA_ERROR_SENDING_REPORT, true);
                    } catch (IOException e) {
                        intent.putExtra(ConstantsApplication.EXTRA_ERROR_SENDING_REPORT, true);
                    }
                    startActivity(intent);
                } else {
                    startActivityReportNotSent();
                }
            } else {
                startActivityReportNotSent();
            }
            // The result is unused; onPostExecute only resets the screen.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Resets the selection, the send button and the drawer, so a new report needs a fresh
            // pick.
            mDialog.dismiss();
            mReportSendButton.setEnabled(false);
            mLastViewSelected.setSelected(false);
            if (mSlidingDrawer.isOpened()) {
                mSlidingDrawer.close();
            }
        }
    }

    /**
     * List Adapter to fill Other Incidences.
     */
    private class ListViewOtherIncidences extends BaseAdapter {

        /**
         * Holds the list passed in, which is mOtherIncidences. getView reads that same list
         * through the outer field.
         */
        ArrayList<Incidence> incidencesFromDatabase;

        /**
         * List Adapter to fill Other Incidences.
         * 
         * @param incidences
         */
        public ListViewOtherIncidences(ArrayList<Incidence> incidences) {
            incidencesFromDatabase = incidences;
        }

        @Override
        public int getCount() {
            return incidencesFromDatabase.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;

            // Rows are recycled. Tag, text and listener are set every time, so a reused row takes
            // the code of its new position.
            if (convertView == null) {
                item = LayoutInflater.from(mContext).inflate(R.layout.other_incidences_list_item,
                        null);
            }

            // The send task reads this code through mLastViewSelected.
            item.setTag(mOtherIncidences.get(position).getCode());
            TextView description = (TextView) item.findViewById(R.id.other_incidences_description);
            description.setText(mOtherIncidences.get(position).getDescription());

            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Works like onClickIncidence but for drawer rows. Selecting a row deselects
                    // the others tile or the previous row, because that view was the last one
                    // selected.
                    if (v.isSelected()) {

                        v.setSelected(false);
                        mReportSendButton.setEnabled(false);
                        mLastViewSelected = v;
                      
                    } else {            
                        v.setSelected(true);
                        mReportSendButton.setEnabled(true);
                     
                        if(mLastViewSelected != null){
                            // When the same row is tapped again after being deselected, it stays
                            // selected instead of being cleared.
                            if(mLastViewSelected != v){
                                mLastViewSelected.setSelected(false);
                            }else{
                                v.setSelected(true);
                            }
                        }
                        mLastViewSelected = v;
                    }
                }
            });

            return item;
        }
    }
    
    /**
     * Async Task to Authenticate and fetch notifications.
     */
    private class HttpAsyncTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            
        }

        @Override
        protected Exception doInBackground(Void... params) {
         
            Exception e = null;
            try {
                // Null when no number has been stored; it is passed on as is.
                String mobileNumber = mSharedPreferences.getString(ConstantsSharedPrefs.KEY_MOBILE_NUMBER, null);           
                mJsonManager.getAuthentication(mAppContext, mobileNumber);
                // Authentication runs first. An exception there skips registration and the
                // notification fetch, and the exception is returned to onPostExecute.
                registerC2dm();
                mJsonManager.getNotifications(mAppContext);
            } catch (IOException e1) {
                e1.printStackTrace();
                e = e1;
            } catch (ErrorException e1) {
                e1.printStackTrace();
                e = e1;
            }
            return e;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            super.onPostExecute(exception);     
            mProgressBar.setVisibility(View.GONE);
            if (exception != null) {
                if (exception instanceof ErrorException) {
                    // The "user does not exist" code shows a dialog whose OK clears preferences
                    // and goes to registration. Other codes show only the description.
                    if (((ErrorException) exception).getCode().equals(ConstantsApplication.ERROR_USER_DOES_NOT_EXIST)) {
                        UiUtils.showDialogWithError(ActivityCelreport.this, ((ErrorException)exception).getDescription(), onClickOkRedirectUserToRegisterActivity);
                    } else {
                        UiUtils.showDialogWithError(ActivityCelreport.this, ((ErrorException)exception).getDescription(), null);
                    }
                } else if (exception instanceof TimeoutException) {
                    // An IOException shows no dialog, but the refresh below still runs.
                    UiUtils.showDialogWithError(ActivityCelreport.this, exception.getMessage(), null);
                }
            }
            // Runs whether or not the task failed, so permissions, badge and tiles show whatever
            // is stored now.
            setReportListFromUserPermissions();
            
            int num = mDatabaseManager.getNumberNewNotifications();
            
            if(num > 0){
                mButtonNotifications.setBackgroundResource(R.drawable.notification_yes_button);                               
                // Above MAX_NUMBER_OF_NOTIFICATIONS a fixed string is shown instead of the count;
                // for example, 3 new notifications show "3".
                if(num > ConstantsApplication.MAX_NUMBER_OF_NOTIFICATIONS){
                    mButtonNotifications.setText(getResources().getString(R.string.number_of_notifications_nine)); 
                }else{
                    mButtonNotifications.setText(String.valueOf(num));
                }
            }else{
                mButtonNotifications.setBackgroundResource(R.drawable.notification_button);               
                mButtonNotifications.setText("");               
            }
            // Rebuilds the tiles after the fetch, which is why the fill method must handle being
            // called again.
            fillIncidencesAndResourcesUI();
        }
    }
    
    /**
     * Clears every default preference, including the stored mobile number, then opens
     * registration. It finishes this screen so back doesn't return to it. commit writes
     * synchronously, so the prefs are empty before registration starts.
     */
    private DialogInterface.OnClickListener onClickOkRedirectUserToRegisterActivity = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.clear();
            editor.commit();
            startActivity(new Intent(ActivityCelreport.this, ActivityRegister.class));
            finish();
        }
    };
    
}
