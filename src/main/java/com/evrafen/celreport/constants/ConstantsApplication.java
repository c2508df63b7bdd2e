/*
 * Holds app-wide constant values shared by other classes: a location age limit, report and
 * incidence status codes, one-letter incidence type codes, period names, keys for the localized
 * resource table, server error codes, permission section names and the view ids of the incidence
 * grid. Nothing here holds logic. UserProfileActivity shows how the string keys are used: it
 * passes the LBL_PROFILE_ keys with the current locale to DatabaseManager.getResourcesByLang to
 * get its labels. A few fields are not final and can be reassigned at runtime.
 */
package com.evrafen.celreport.constants;

import pt.vodafone.netreport.R;

/**
 * Static fields only; the final primitive and string fields are compile-time constants that javac
 * copies into the classes using them, so changing a value means rebuilding those classes too.
 */
public class ConstantsApplication {
    
    // 10 minutes
    public static final long MAX_TIME_FOR_LAST_LOCATION = 60 * 10 * 1000;
    
    public static final String APP_NAME = "netreport";
    
    /**
     * A new report starts with status 1, the same value as REPORT_STATUS_OPEN below.
     */
    public static final int INITIAL_REPORT_STATUS = 1;
    
    /**
     * Value 0 equals REPORT_STATUS_PENDING, the status of a report still being sent.
     */
    public static final int INITIAL_REPORT_STATUS_PENDING = 0;
    
    /**
     * Both not-sent ids are 0, the same number as the pending status, yet they are separate
     * fields, so changing one leaves the others as they are.
     */
    public static final int ID_REPORTS_NOT_SENT = 0;
    
    public static final int ID_COMMENTS_NOT_SENT = 0;
    
    /**
     * Upper bound of 9 on the number of notifications.
     */
    public static final int MAX_NUMBER_OF_NOTIFICATIONS = 9;
    
   /** ID of the selected list of incidences "D" */
    public static final String INCIDENCE_TYPE_DEFAULT = "D";
  
   /**
    * With INCIDENCE_TYPE_DEFAULT these make four distinct one-letter codes, D, T, L and O; giving
    * two of them the same letter would make them indistinguishable.
    */
   public static final String INCIDENCE_TYPE_ALL = "T";
   
   public static final String INCIDENCE_TYPE_APP = "L";
   
   public static final String INCIDENCE_TYPE_OTHERS = "O";
   
   /**
    * Not final, unlike the type codes, so it can be reassigned at runtime and cannot serve as a
    * switch case label; the 9 is held as a string, not a number.
    */
   public static String INCIDENCE_OTHERS_CODE = "9";
   
   /**
    * Held as the string 1 rather than an int, so it must be compared as text.
    */
   public static final String COMMENT_IS_OWNER = "1";
   
   /**
    * SEM, TRI, YEAR, MONTH and WEEK are plain period names whose values are exact lowercase
    * strings, independent of the LBL_MORE_ period labels further down.
    */
   public static final String SEM = "semestre";
  
   public static final String TRI = "trimestre";
  
   public static final String YEAR = "year";
  
   public static final String MONTH= "month";
    
   public static final String WEEK = "week";
    
   /**
    * Not final; the name of an extra carrying an incidence code, so the code that puts the extra
    * and the code that reads it must use this same field.
    */
   public static String EXTRA_INCIDENCE_CODE = "extra_incidence_code";
    
   /** Resources section ids */
   
   public static String RESOURCES_DEFAULT_LANGUAGE = "en-US";
   
   /**
    * From here on, each value is a key into the localized resource table; the value text, prefix
    * included, is the key, not the name of the constant.
    */
   public static final String RESOURCE_INFO = "LBL_info";
   
   public static final String RESOURCE_ABOUT ="LBL_about";
   
   public static final String RESOURCE_DISCLAIMER = "LBL_disclaimer";
   
   public static final String RESOURCE_DEFINITIONS ="LBL_definitions";
   
   public static final String RESOURCE_MORE = "BTN_more";
   
   public static final String RESOURCE_NEW_REPORT = "BTN_newreport";
   
   public static final String RESOURCE_BACK = "BTN_back";
   
   public static final String RESOURCE_YES = "LBL_yes";
   
   public static final String RESOURCE_NO = "LBL_no";
   
   public static final String RESOURCE_CLOSE = "BTN_close";
   
   public static final String RESOURCE_POSITION_ERROR = "LBL_positionerror";
   
   public static final String RESOURCE_COMMENTS = "LBL_comments";
   
   public static final String RESOURCE_COMMENT = "BTN_comment";
   
   public static final String RESOURCE_INSERT_LOCATION = "BTN_insertlocal";
   
   public static final String RESOURCE_SELECT_LOCATION = "LBL_selectlocation";
   
   public static final String RESOURCE_UNKNOWN_LOCATION = "LBL_unknownlocation";
   
   public static final String RESOURCE_SEND_REPORT = "BTN_sendreport";
   
   /**
    * UserProfileActivity takes its offline message from the Android string resource
    * resource_alr_offline rather than from this key.
    */
   public static final String RESOURCE_OFFLINE = "ALR_offline";
   
   public static final String RESOURCE_NO_LOCATION_FOUND = "LBL_nolocationfound";
   
   public static final String RESOURCE_REGISTRATION = "LBL_registration";
   
   public static final String RESOURCE_VALIDATION = "LBL_validation";
           
   public static final String RESOURCE_VALIDATION_FIELD = "LBL_validationfield";
   
   public static final String RESOURCE_SMS_ALERT = "ALR_sms";
   
   /**
    * The value ends in sendsucess, which differs from the sendsuccess of RESOURCE_SUCCESS below;
    * they are two separate keys, and each matches only its own entry.
    */
   public static final String RESOURCE_SEND_SUCESS = "LBL_sendsucess";
   
   public static final String RESOURCE_SEND_FAIL = "LBL_sendfail";
   
   public static final String RESOURCE_SEND_NO_LOCATION = "LBL_sendnolocation";
   
   public static final String RESOURCE_LAST_UPDATE = "LBL_lastupdate";
   
   public static final String RESOURCE_SUBMIT = "BTN_submit";
   
   public static final String RESOURCE_CLEAR = "BTN_clear";
   
   public static final String RESOURCE_BO_FILTER= "BTN_bofilter";
   
   public static final String RESOURCE_TWITTER_FILTER = "BTN_twitterfilter";
   
   /**
    * Named with an LBL_ prefix instead of RESOURCE_, but it holds a resource key just like the
    * RESOURCE_ fields.
    */
   public static final String LBL_DELETE_REPORT = "LBL_deletereport";
   
   public static final String LBL_DELETE_NOTIFICATION = "LBL_deletenotification";
   
   public static final String RESOURCE_NO_REPORTS = "LBL_noreports";
    
   public static final String LBL_FILTER_SELECTION = "LBL_filterselection";
   
   public static final String RESOURCE_NO_FILTER = "LBL_nofilter";
  
   public static final String RESOURCE_SEND_WITHOUT_LOCATION = "BTN_sendnolocal";
   
   public static final String RESOURCE_NO_POSITION = "LBL_noposition";
   
   public static final String RESOURCE_SUCCESS = "LBL_sendsuccess";
   
   public static final String RESOURCE_OK = "BTN_ok";
   
   public static final String LBL_COMMENT_PLACE_HOLDER ="LBL_commentplaceholder";
   
   public static final String RESOURCE_OTHERS = "LBL_others";
   
   // More Options 
   public static final String LBL_MORE_SETTINGS_MAP = "LBL_settingsMaps";
   
   /**
    * Keys for the settings and further-options labels, running down to LBL_MORE_TOUR.
    */
   public static final String LBL_MORE_SETTINGS_REPORT = "LBL_settingsReports";
   
   public static final String LBL_MORE_SETTINGS_NOTIFICATIONS = "LBL_settingsNotifications";
   
   public static final String LBL_MORE_SETTINGS_CHOICE_HYBRID = "LBL_hybrid";
   
   public static final String LBL_MORE_SETTINGS_CHOICE_MAP = "LBL_map";
   
   public static final String LBL_MORE_SETTINGS_REPORT_TIME_FILTER = "LBL_settingsReportsTimeFilter";
   
   public static final String LBL_MORE_SETTINGS_REPORT_NUMBER_FILTER = "LBL_settingsReportsNumberFilter";
   
   public static final String LBL_MORE_SETTINGS_NOTIFICATION_TIME_FILTER = "LBL_settingsNotificationsTimeFilter";
   
   public static final String LBL_MORE_SETTINGS_NOTIFICATION_NUMBER_FILTER = "LBL_settingsNotificationsNumberFilter";
   
   public static final String LBL_MORE_LANGUAGE = "LBL_language";
   
   /**
    * Labels for the period choices, from one week up to all; they are separate from the period
    * names WEEK, MONTH, TRI, SEM and YEAR above.
    */
   public static final String LBL_MORE_WEEK = "LBL_week";
   
   public static final String LBL_MORE_MONTH = "LBL_month";
   
   public static final String LBL_MORE_3MONTH = "LBL_3months";
   
   public static final String LBL_MORE_6MONTH = "LBL_6months";
   
   public static final String LBL_MORE_YEAR = "LBL_year";
   
   public static final String LBL_MORE_ALL = "LBL_all";
   
   public static final String LBL_MORE_SAFETY = "LBL_safety";
   
   public static final String LBL_MORE_USAGE = "LBL_usage";
   
   public static final String LBL_MORE_PRIVACY = "LBL_privacy";
   
   public static final String LBL_MORE_PROFILE = "LBL_profile";
   
   public static final String LBL_MORE_HELP = "LBL_help";
   
   public static final String LBL_MORE_FRIEND = "LBL_friend";
   
   public static final String LBL_MORE_FRIEND_SMS = "LBL_friendSMS";
   
   public static final String LBL_MORE_FRIEND_EMAIL = "LBL_friendEmail";
   
   public static final String LBL_MORE_RATE = "LBL_rate";
   
   public static final String LBL_MORE_TERMS = "LBL_terms";
   
   public static final String LBL_MORE_SYSSETTINGS = "LBL_systemSettings";
   
   public static final String LBL_MORE_TOUR = "LBL_tour";
   
   public static final String LBL_ACTIVATE_GPS = "LBL_activateGPS";
   
   /**
    * The longer body texts use keys that begin with LBL_text, such as this one and the privacy,
    * help and safety texts below.
    */
   public static final String LBL_MORE_FRIEND_EMAIL_TEXT = "LBL_textEmailFriend";
   
   public static final String LBL_MORE_FRIEND_SMS_TEXT = "LBL_textSMSFriend";
   
   public static final String LBL_TEXT_PRIVACY = "LBL_textprivacy";
   
   public static final String LBL_TEXT_HELP = "LBL_texthelp";
   
   public static final String LBL_TEXT_SAFETY = "LBL_textsafety";
   
   public static final String RESOURCE_TEXT_ABOUT = "LBL_textabout";
   
   // ProfileResources

   public static final String LBL_PROFILE_TITLE = "LBL_userTitle";
   
   /**
    * UserProfileActivity uses this key to title the first name preference and its dialog; the
    * other LBL_PROFILE_ keys do the same for their own fields.
    */
   public static final String LBL_PROFILE_FNAME = "LBL_firstName";
   
   public static final String LBL_PROFILE_LNAME = "LBL_lastName";
   
   public static final String LBL_PROFILE_COMPANY = "LBL_company";
   
   public static final String LBL_PROFILE_EMAIL = "LBL_email";
   
   /**
    * Label keys for the report, notification and comment counts, one key for each count.
    */
   public static final String LBL_REPORTS_OPEN = "LBL_reportsOpen";
   
   public static final String LBL_REPORTS_PROGRESS = "LBL_reportsInProgress";
   
   public static final String LBL_REPORTS_CLOSED = "LBL_reportsClosed";
   
   public static final String LBL_REPORTS_WITH_COMMENTS = "LBL_reportsWithComments";
   
   public static final String LBL_REPORTS_NO_COMMENTS = "LBL_reportsWithoutComments";
   
   public static final String LBL_REPORTS_SENT = "LBL_reportsSent";
   
   public static final String LBL_NOTIFICATIONS_RECEIVED = "LBL_notificationsReceived";
   
   public static final String LBL_COMMENTS_SENT = "LBL_commentsSent";
   
   public static final String LBL_COMMENTS_RECEIVED = "LBL_commentsReceived";
   
   /**
    * Not final; used as an extra name, so the sender and receiver must read the same field for the
    * value to match.
    */
   public static String EXTRA_ERROR_SENDING_REPORT = "com.waterdogmobile.celreport.ERROR";
   
   public static String EXTRA_ID_REPORT_SENT = "com.waterdogmobile.celreport.ID_REPORT_SENT";
   
   /** ERROR MESSAGES */
   public static final String ERROR_SERVER = "ERR_001";
   /**
    * Error codes are kept as text with a three-digit suffix: 001 for the server error and 024 for
    * an unknown user.
    */
   public static final String ERROR_USER_DOES_NOT_EXIST = "ERR_024";
   
   /**
    * Upper bound of 4 on the validation code length.
    */
   public static final int MAX_VALIDATION_CODE_LENGHT = 4;
   
   // Report status
   /** Denotes a report that is open for updates */
   public static final int REPORT_STATUS_OPEN = 1;
   /** Denotes a report that is closed for updates */
   public static final int REPORT_STATUS_CLOSED = 3;
   
   /** Denotes a report that was deleted */
   public static final int REPORT_STATUS_DELETED = 4;
   
   /** Denotes a report that is being in progress */
   public static final int REPORT_STATUS_PROGRESS = 2;
   
   /** Denotes a report is being sent */
   public static final int REPORT_STATUS_PENDING = 0;
   
   // Permissions sections
   public static final String PERMISSIONS_BASIC = "basic";
   
   /**
    * Permission section names kept as plain strings, basic and advanced.
    */
   public static final String PERMISSIONS_ADVANCED = "advanced";
   
   /**
    * Nine view ids in row order, three rows of three, so index i sits at row i / 3 and column i %
    * 3; index 4, for example, is secondRowTwoIncidence.
    */
   public static final int[] INCIDENCES_ID = { 
                                            R.id.firstRowOneIncidence, 
                                            R.id.firstRowTwoIncidence,
                                            R.id.firstRowThreeIncidence,
                                            R.id.secondRowOneIncidence,
                                            R.id.secondRowTwoIncidence,
                                            R.id.secondRowThreeIncidence,
                                            R.id.thirdRowOneIncidence,
                                            R.id.thirdRowTwoIncidence,
                                            R.id.thirdRowThreeIncidence
                                            };
   
   // Universal status
   /** Tells that the incidence is open */
   public static final int UNIVERSAL_STATUS_OPEN = 1;
   
   /** Tells that the incidence deleted on propagation */
   public static final int UNIVERSAL_STATUS_DELETED = 3;
   
   /** Tells that the incidence has the logo bubble */
   public static final int UNIVERSAL_STATUS_LOGO = 2;
   
   
   /**
    * Fixed text used as the prefix for icon names.
    */
   public static final String PREFIX_ICONS = "icon_55";
   
}
