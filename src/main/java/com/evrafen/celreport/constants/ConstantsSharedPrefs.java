package com.evrafen.celreport.constants;

/**
 * Keys into shared preferences. Renaming a value orphans any data already stored under the old
 * key.
 */
public class ConstantsSharedPrefs {

    /**
     * Latitude, longitude and accuracy are stored under three separate keys.
     */
    public static final String SHARED_PREFS_LATITUDE = "latitude";
    
    public static final String SHARED_PREFS_LONGITUDE = "longitude";
    
    public static final String SHARED_PREFS_ACCURACY = "accuracy";
    
    // ProfileResources

    public static final String KEY_REPORTS_OPEN = "reportsOpen";
    
    public static final String KEY_REPORTS_IN_PROGRESS = "reportsInProgress";
    
    public static final String KEY_REPORTS_CLOSED = "reportsClosed";
    
    public static final String KEY_REPORT_WITH_COMMENTS = "reportsWithComments";
    
    public static final String KEY_REPORT_NO_COMMENTS = "reportsWithoutComments";
    
    public static final String KEY_REPORTS_SENT = "reportsSent";
    
    /**
     * The stored key is "notifsReceived", which is shorter than the constant name.
     */
    public static final String KEY_NOTIFICATIONS_RECEIVED = "notifsReceived";
    
    public static final String KEY_COMMENTS_SENT = "commentsSent";
    
    public static final String KEY_COMMENTS_RECEIVED = "commentsReceived";
    
    /**
     * The key is "get_updates_done", whatever the constant is called.
     */
    public static final String KEY_ALREADY_DID_FISRT_GET_UPDATES = "get_updates_done";
    
    /**
     * One server timestamp is stored per request type, so each request type is tracked on its own.
     */
    public static final String KEY_SERVER_TIMESTAMP_GET_UPDATES = "server_timestamp_get_updates";
    
    public static final String KEY_SERVER_TIMESTAMP_GET_USER_REPORTS = "server_timestamp_get_user_reports";
    
    public static final String KEY_SERVER_TIMESTAMP_GET_NOTIFICATIONS = "server_timestamp_get_notifications";
    
    /** Shared preference key name for saving last filter latitude */
    public static final String SHARED_PREFS_KEY_LAST_LOCATION_LAT = "last_location_latitude";

    /** Shared preference key name for saving last filter longitude */
    public static final String SHARED_PREFS_KEY_LAST_LOCATION_LON = "last_location_longitude";

    /** Shared preference key name for the mobile number */
    public static final String KEY_MOBILE_NUMBER = "mobile_number";

    /** Shared preference key name for saving last filter name */
    public static final String SHARED_PREFS_KEY_FILTER_LAST_LOCATION_NAME = "last_location_name";
    
    /** Shared preference key name for saving last filter county */
    public static final String SHARED_PREFS_KEY_FILTER_LAST_LOCATION_COUNTY = "last_location_county";

    /** Shared preference key name for checking if a filter location was chosen */
    public static final String SHARED_PREFS_KEY_FILTER_LAST_LOCATION_SELECTED = "last_location_selected";
    
    /** Shared preference key name for checking if the user is logged in */
    public static final String KEY_LOGGED_IN = "logged_in";
    
    /** Shared preference key name for saving the last auth token */
    public static final String SHARED_PREFS_LAST_TOKEN = "last_token";
    
    /** Shared preference key name to save last user permision */
    public static final String SHARED_PREFS_LAST_PERMISSIONS = "last_permissions";
    

}
