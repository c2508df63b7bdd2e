/*
 * Talks to the JSON web service over HTTP POST and copies the answers into the local database and
 * the default shared preferences. Each public call builds a request object, hands it with a method
 * name to postRequest, and passes the reply to a matching parse method that writes to
 * ApplicationCelreport, DatabaseManager or preferences. postRequest owns the transport: it opens a
 * fresh client per call and uses the static URL and credentials in ConstantsNetwork. On a 307 it
 * rewrites those static values and retries, so every later call goes to the new server. The
 * incremental fetches (updates, user reports, notifications) each keep their own server timestamp
 * in preferences and only advance it after a full parse. Token-based calls send whatever
 * app.getToken() holds, which userValidation and getAuthentication set.
 */
package com.evrafen.celreport.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evrafen.celreport.ApplicationCelreport;
import com.evrafen.celreport.c2dm.ReceiverC2DM;
import com.evrafen.celreport.constants.ConstantsNetwork;
import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.constants.ConstantsSharedPrefs;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.pojos.Comment;
import com.evrafen.celreport.pojos.Incidence;
import com.evrafen.celreport.pojos.NeighborCellInfo;
import com.evrafen.celreport.pojos.Notification;
import com.evrafen.celreport.pojos.Report;
import com.evrafen.celreport.pojos.Resource;
import com.evrafen.celreport.utils.Installation;
import com.evrafen.celreport.utils.TimeUtils;
import com.evrafen.celreport.utils.UiUtils;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonManager {
    private static final String TAG = "JsonManager";
    /**
     * Method names that postRequest appends after a slash to ConstantsNetwork.WEBSERVICE_URL to
     * form each endpoint. The server sees the string value, not the field name, so DELETE_REPORTS
     * posts to "DeleteReport".
     */
    private final String USER_REGISTRATION = "UserRegistration";
    private final String USER_VALIDATION = "UserValidation";
    private final String GET_AUTHENTICATION = "GetAuthentication";
    private final String REGISTER_NOTIFICATION_TOKEN = "RegisterNotificationToken";
    private final String GET_UPDATES = "GetUpdates";
    private final String SET_REPORT = "SetReport";
    private final String DELETE_REPORTS = "DeleteReport";
    private final String GET_USER_REPORTS = "GetUserReports";
    private final String SET_REPORT_COMMENT = "SetReportComment";
    private final String SET_REPORT_LOCATION = "SetReportLocation";
    private final String GET_NOTIFICATIONS = "GetNotifications";
    private final String SET_USER_PROFILE = "SetUserProfile";
    private final String GET_USER_PROFILE = "GetUserProfile";
    private final String GET_USAGE_STATS = "GetUsageStats";
    private final String SET_READ = "SetRead";
    private final String DELETE_NOTIFICATIONS = "DeleteNotifications";

    /**
     * Posts the request to the given webservice method, following a 307 redirect if needed.
     *
     * @param method      The method to be called on the webservice.
     * @param jsonContent The json object with the request.
     * @return The reponse as Json.
     * @throws ErrorException
     */
    @SuppressWarnings("deprecation")
    private JSONObject postRequest(Context context, String method, JSONObject jsonContent) throws IOException,
            ErrorException {
        // Builds a new client with its own parameters on every call. The finally block below shuts
        // its connection manager down, so no connection outlives a single request.
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established
        HttpConnectionParams.setConnectionTimeout(httpParameters, ConstantsNetwork.CONNECTION_TIMEOUT);
        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
        // the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, ConstantsNetwork.SOCKET_TIMEOUT);
        // Automatic redirects are off so that a 307 reaches the code below, which reads the
        // credentials embedded in the Location header. A redirect followed by the library would
        // keep the old URL and credentials for later calls.
        HttpClientParams.setRedirecting(httpParameters, false); // We want the 307 response to be parsed
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

        // Make the call
        HttpPost httpPost = new HttpPost(ConstantsNetwork.WEBSERVICE_URL + "/" + method);
        JSONObject jsonObjectResponse = new JSONObject();
        try {
            // Runs before the body is serialized, so anything JSonUtils.fillInfoOperatorAndAppName
            // puts into jsonContent is sent with the request.
            JSonUtils.fillInfoOperatorAndAppName(context, jsonContent);

            Log.v(TAG, method + " > request");

            // set the request body
            StringEntity se = new StringEntity(jsonContent.toString(), HTTP.UTF_8);
            se.setContentType("application/json");
            httpPost.setEntity(se);

            // set up the credentials and authentication
            CredentialsProvider credProvider = new BasicCredentialsProvider();
            // The same user and password from ConstantsNetwork are offered to any host and port.
            // After a 307 these are the values parsed from the Location header.
            credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST,
                    AuthScope.ANY_PORT), new UsernamePasswordCredentials(ConstantsNetwork.USER, ConstantsNetwork.PASS));
            httpClient.setCredentialsProvider(credProvider);

            // connect to the server
            HttpResponse response = httpClient.execute(httpPost);
            // A 307 is the only status handled specially. Any other status, including error
            // statuses, falls to the else branch, whose body must parse as JSON or a JSONException
            // is raised and wrapped below.
            if (response.getStatusLine().getStatusCode() == 307) { // if we have to redirect
                // Expects a Location header to be present. getFirstHeader returns null without
                // one, and getValue then throws NullPointerException.
                String location = response.getFirstHeader("Location").getValue(); // Set the new url to do the request
                setNewWebserviceUrlUsernameAndPassword(location);
                // The retry recurses with the same method and the same jsonContent, so
                // fillInfoOperatorAndAppName runs again and the request goes to the newly stored
                // URL with the new credentials. The retry's result becomes this call's result.
                jsonObjectResponse = postRequest(context, method, jsonContent); // we have to try again
            } else {
                // retrieve results
                String strResult = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                Log.d(TAG, method + " > response received");
                jsonObjectResponse = new JSONObject(strResult);
                // Parsed replies pass through JSonUtils.checkForErrorOnResponse before being
                // returned. The declared ErrorException can come from the JSonUtils calls or from
                // the recursive retry.
                JSonUtils.checkForErrorOnResponse(context, jsonObjectResponse);
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so rethrowing it stays within
            // the declared throws list.
            Log.e(TAG, "ClientProtocolException", e);
            throw e;
        } catch (JSONException e) {
            // Wrapping malformed replies in IOException lets callers handle bad JSON and network
            // failure in the same catch.
            Log.e(TAG, "JSONException", e);
            throw new IOException(e);
        } finally {
            // Runs on every exit path, including after a recursive retry, which shuts down its own
            // client separately.
            httpClient.getConnectionManager().shutdown();
        }
        return jsonObjectResponse;
    }

    private void setNewWebserviceUrlUsernameAndPassword(String location) {
        int startPosition = location.indexOf("://") + 3;
        // The colon is searched only from startPosition on, so the colon in "://" is skipped. If
        // the colon or at-sign is absent, indexOf yields -1 and the substring calls below throw
        // StringIndexOutOfBoundsException.
        int startPasswordPosition = location.indexOf(":", startPosition);
        int startUrlPosition = location.indexOf("@", startPasswordPosition);
        String username = location.substring(startPosition, startPasswordPosition);
        String pass = location.substring(startPasswordPosition + 1, startUrlPosition);
        location = location.substring(0, startPosition) + location.substring(startUrlPosition + 1);
        // Dropping the last path segment removes the method name, because postRequest appends "/"
        // + method itself.
        location = location.substring(0, location.lastIndexOf("/"));
        // These fields are static, so the change applies to every later request from any instance,
        // not only to the retry.
        ConstantsNetwork.WEBSERVICE_URL = location;
        ConstantsNetwork.USER = username;
        ConstantsNetwork.PASS = pass;
    }

    /**
     * Sends the mobile number together with the device id and version code, and returns the
     * server's "success" flag. Errors while building the JSON are only printed; network and server
     * errors propagate as IOException or ErrorException.
     */
    public Boolean userRegistration(Context context, String mobileNumber) throws IOException, ErrorException {
        JSONObject jsonUserRegistrationObject = new JSONObject();
        try {
            jsonUserRegistrationObject.put("mobileNumber", mobileNumber);
            jsonUserRegistrationObject.put("udid", Installation.getDeviceId(context));
            jsonUserRegistrationObject.put("appVersion", String.valueOf(Installation.getVersionCode(context)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonResponse = postRequest(context, USER_REGISTRATION, jsonUserRegistrationObject);
        return parseUserRegistrationResponse(jsonResponse);
    }

    /**
     * Returns false, rather than throwing, when "success" is missing or not a boolean.
     */
    private Boolean parseUserRegistrationResponse(JSONObject jsonResponse) {
        Boolean success = false;
        try {
            success = jsonResponse.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    public void userValidation(ApplicationCelreport app, String mobileNumber, String validationCode) throws IOException,
            ErrorException {
        JSONObject jsonUserValidationObject = new JSONObject();
        try {
            jsonUserValidationObject.put("mobileNumber", mobileNumber);
            // The validation code goes through JSonUtils.getMd5Digest and is not sent as entered.
            jsonUserValidationObject.put("validationCode", JSonUtils.getMd5Digest(validationCode));
            jsonUserValidationObject.put("udid", Installation.getDeviceId(app));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonResponse = postRequest(app, USER_VALIDATION, jsonUserValidationObject);
        parseUserValidationResponse(app, jsonResponse);
    }

    /**
     * The token is set before the permissions. If "permissions" is missing, the application keeps
     * the new token in memory while shared preferences are not updated.
     */
    private void parseUserValidationResponse(ApplicationCelreport app, JSONObject jsonResponse) {
        try {
            app.setToken(jsonResponse.getString("token"));
            app.setPermissions(jsonResponse.getString("permissions"));

            saveTokenAndPermissionsOnSharedPrefs(app);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape as userRegistration but posted to GetAuthentication. The reply is stored
     * as token and permissions instead of being returned as a flag.
     */
    public void getAuthentication(ApplicationCelreport app, String mobileNumber) throws IOException, ErrorException {
        JSONObject jsongetAuthenticationObject = new JSONObject();
        try {
            jsongetAuthenticationObject.put("mobileNumber", mobileNumber);
            jsongetAuthenticationObject.put("udid", Installation.getDeviceId(app));
            jsongetAuthenticationObject.put("appVersion", String.valueOf(Installation.getVersionCode(app)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonResponse = postRequest(app, GET_AUTHENTICATION, jsongetAuthenticationObject);
        parseUserGetAuthenticationResponse(app, jsonResponse);
    }

    /**
     * Handled the same way as parseUserValidationResponse, so both leave ApplicationCelreport and
     * shared preferences holding the same token and permissions.
     */
    private void parseUserGetAuthenticationResponse(ApplicationCelreport app, JSONObject jsonResponse) {
        try {
            app.setToken(jsonResponse.getString("token"));
            app.setPermissions(jsonResponse.getString("permissions"));

            saveTokenAndPermissionsOnSharedPrefs(app);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Persists the values currently held by the application, so it must run after setToken and
     * setPermissions. commit writes synchronously.
     */
    private void saveTokenAndPermissionsOnSharedPrefs(ApplicationCelreport app) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        Editor editor = sharedPrefs.edit();
        editor.putString(ConstantsSharedPrefs.SHARED_PREFS_LAST_TOKEN, app.getToken());
        editor.putString(ConstantsSharedPrefs.SHARED_PREFS_LAST_PERMISSIONS, app.getPermissions());
        editor.commit();
    }

    /**
     * Sends the device id with the static ReceiverC2DM.mNotificationToken. When that token is
     * null, JSONObject.put drops the key from the request.
     */
    public boolean registerNotificationToken(ApplicationCelreport app) throws IOException, ErrorException {
        JSONObject jsonRegisterNotTokenObject = new JSONObject();
        try {
            jsonRegisterNotTokenObject.put("token", app.getToken());
            jsonRegisterNotTokenObject.put("udid", Installation.getDeviceId(app));
            jsonRegisterNotTokenObject.put("devicetype", "Android");
            jsonRegisterNotTokenObject.put("notificationtoken", ReceiverC2DM.mNotificationToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Registering notification token");

        JSONObject jsonResponse = postRequest(app, REGISTER_NOTIFICATION_TOKEN, jsonRegisterNotTokenObject);
        return parseRegisterNotificationTokenResponse(jsonResponse);
    }

    private boolean parseRegisterNotificationTokenResponse(JSONObject jsonResponse) {
        boolean success = false;
        try {
            success = jsonResponse.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Incremental fetch: sends the server timestamp stored by the last successful parse. When none
     * exists it uses TimeUtils.getTimestampFrom1900, so the server sends everything.
     */
    public void getUpdates(ApplicationCelreport app) throws IOException, ErrorException {
        JSONObject jsonGetUpdatesObject = new JSONObject();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        String lastTimeStamp = sharedPrefs.getString(ConstantsSharedPrefs.KEY_SERVER_TIMESTAMP_GET_UPDATES, null);
        if (lastTimeStamp == null) {
            lastTimeStamp = TimeUtils.getTimestampFrom1900();
        }
        try {
            jsonGetUpdatesObject.put("udid", Installation.getDeviceId(app));
            jsonGetUpdatesObject.put("DeviceWidth", UiUtils.getScreenWidthSize(app));
            jsonGetUpdatesObject.put("DeviceHeight", UiUtils.getScreenHeightSize(app));
            jsonGetUpdatesObject.put("appVersion", Installation.getVersionName(app));
            jsonGetUpdatesObject.put("timestamp", lastTimeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonResponse = postRequest(app, GET_UPDATES, jsonGetUpdatesObject);
        parseGetUpdatesResponse(app, jsonResponse);
    }

    /**
     * Writes in stages: incidence deletions hit the database inside the loop, the remaining
     * incidences are saved in one batch afterwards, then resources, and all preference values are
     * committed together at the end. A JSONException stops the remaining stages and leaves earlier
     * database writes in place. It also skips the commit, so the old timestamp is kept and the
     * next call asks for the same range again.
     */
    private void parseGetUpdatesResponse(ApplicationCelreport app, JSONObject jsonResponse) {
        DatabaseManager databaseManager = ApplicationCelreport.getDatabaseManager();
        try {
            JSONArray jsonIncidences = jsonResponse.getJSONArray("incidences");
            LinkedList<Incidence> incidences = new LinkedList<Incidence>();
            for (int i = 0; i < jsonIncidences.length(); i++) {
                JSONObject jsonIncidence = jsonIncidences.getJSONObject(i);
                // Each entry is either a deletion that needs only its code, or a full record
                // collected for saveIncidences.
                if (jsonIncidence.getBoolean("deleted")) { // if its an incidence to delete
                    String code = jsonIncidence.getString("code");
                    databaseManager.deleteIncidence(code);
                } else { // if its an incidence to save (new or update)
                    Incidence newIncidence = new Incidence();
                    newIncidence.setCode(jsonIncidence.getString("code"));
                    newIncidence.setDescription(jsonIncidence.getString("description"));
                    newIncidence.setIcon(jsonIncidence.getString("icon"));
                    newIncidence.setLang(jsonIncidence.getString("lang"));
                    newIncidence.setOrder(jsonIncidence.getInt("order"));
                    newIncidence.setType(jsonIncidence.getString("type"));
                    incidences.add(newIncidence);
                }
            }
            Log.v(TAG, "Parsed incidences.");
            databaseManager.saveIncidences(incidences);

            JSONArray jsonResources = jsonResponse.getJSONArray("resources");
            LinkedList<Resource> resources = new LinkedList<Resource>();
            for (int i = 0; i < jsonResources.length(); i++) {
                // Casts each element directly. An element that is not an object throws
                // ClassCastException, which the JSONException handler does not catch.
                JSONObject jsonResource = (JSONObject) jsonResources.get(i);
                Resource newResource = new Resource();
                newResource.setCode(jsonResource.getString("code"));
                newResource.setDescription(jsonResource.getString("description"));
                newResource.setLang(jsonResource.getString("lang"));
                resources.add(newResource);
            }
            databaseManager.saveResources(resources);
            Log.v(TAG, "Parsed resources.");

            // Shared prefs
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
            Editor editor = sharedPrefs.edit();

            JSONArray jsonLanguages = jsonResponse.getJSONArray("langsList");
            int langCount = jsonLanguages.length();
            // The count is written only when the list is non-empty, so an empty list keeps the
            // previously stored count and entries.
            if (langCount > 0) {
                editor.putInt("langListCount", langCount);
            }
            for (int i = 0; i < jsonLanguages.length(); i++) {
                JSONObject jsonLanguage = (JSONObject) jsonLanguages.get(i);
                String code = jsonLanguage.getString("code");
                String description = jsonLanguage.getString("description");
                // Keys are 1-based. With two languages the loop writes langList.1.code,
                // langList.1.description, langList.2.code and langList.2.description, and
                // langListCount becomes 2. Entries above a new, smaller count are not removed.
                editor.putString("langList." + (i + 1) + ".code", code);
                editor.putString("langList." + (i + 1) + ".description", description);
            }

            JSONArray jsonUserTitles = jsonResponse.getJSONArray("userTitles");
            int userTitlesCount = jsonUserTitles.length();
            if (userTitlesCount > 0) {
                editor.putInt("userTitlesCount", userTitlesCount);
            }
            for (int i = 0; i < jsonUserTitles.length(); i++) {
                JSONObject jsonUserTitle = (JSONObject) jsonUserTitles.get(i);
                String lang = jsonUserTitle.getString("lang");
                String description = jsonUserTitle.getString("description");
                // Uses the same 1-based numbering as the language list, under userTitles.N.lang
                // and userTitles.N.description.
                editor.putString("userTitles." + (i + 1) + ".lang", lang);
                editor.putString("userTitles." + (i + 1) + ".description", description);
            }

            // incidenceLinks
            JSONArray jsonIncidencesLinks = jsonResponse.getJSONArray("incidenceLinks");
            JSONObject jsonEntry;
            String type;
            String value;
            for (int i = 0; i < jsonIncidencesLinks.length(); i++) {
                jsonEntry = jsonIncidencesLinks.getJSONObject(i);
                type = jsonEntry.getString("type");
                value = jsonEntry.getString("value");
                // The server-supplied type is used directly as the preference key, so whatever key
                // the server names is overwritten with its value.
                editor.putString(type, value);
            }

            // urlsTour
            JSONArray jsonUrlsTour = jsonResponse.getJSONArray("urlsTour");
            for (int i = 0; i < jsonUrlsTour.length(); i++) {
                jsonEntry = jsonUrlsTour.getJSONObject(i);
                String url = jsonEntry.getString("url");
                String lang = jsonEntry.getString("lang");
                boolean isVip = jsonEntry.getBoolean("isVIP");
                // The key combines language and VIP flag. For lang "en" with isVIP true the URL is
                // stored under tour_en_vip, otherwise under tour_en_novip.
                editor.putString("tour_" + lang + (isVip ? "_vip" : "_novip"), url);
            }

            // Save timestamp
            String timestamp = jsonResponse.getString("servertimestamp");
            editor.putString(ConstantsSharedPrefs.KEY_SERVER_TIMESTAMP_GET_UPDATES, timestamp);
            editor.putBoolean(ConstantsSharedPrefs.KEY_ALREADY_DID_FISRT_GET_UPDATES, true);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Variant for new reports: each one is saved to the database as pending before the request is
     * sent.
     */
    public int setReport(ApplicationCelreport app, LinkedList<Report> reports) throws ErrorException, IOException {
        boolean updateReport = false;
        return setReport(app, reports, updateReport);
    }

    /**
     * Builds one JSON entry per report, posts them together and returns the server id assigned to
     * the first report. With updateReport false, each report is stored as pending first, so a
     * failed post leaves it in the database. The list must hold at least one report, because
     * get(0) on an empty list throws IndexOutOfBoundsException.
     */
    public int setReport(ApplicationCelreport app, LinkedList<Report> reports, boolean updateReport)
            throws ErrorException, IOException {
        JSONObject jsonSetReportObject = new JSONObject();
        try {
            jsonSetReportObject.put("token", app.getToken());

            JSONArray jsonArrayReports = new JSONArray();

            for (Report report : reports) {
                // Save new reports in DB before sending them
                if (!updateReport) {
                    // Happens before the request, so the report is already stored with pending
                    // status if the network or server call fails.
                    saveReportInDatabase(app, report);
                }

                JSONObject jsonReportObject = new JSONObject();
                jsonReportObject.put("datetime", report.getDatetime());
                jsonReportObject.put("code", report.getCode());

                jsonReportObject.put("horizontalAccuracy", report.getHorizontalAccuracy());

                jsonReportObject.put("lat", report.getLat());
                jsonReportObject.put("lon", report.getLon());
                jsonReportObject.put("location", report.getLocation());
                jsonReportObject.put("wifi", report.isWifi());

                // Network info object
                JSONObject jsonNetworkInfoObject = new JSONObject();

                // Neighboring cell info array
                JSONArray jsonNeighboringCellInfoArray = new JSONArray();
                for (NeighborCellInfo ncsi : report.getNeighboringCellInfo()) {
                    JSONObject jsonNeighboringCellInfoObject = new JSONObject();
                    jsonNeighboringCellInfoObject.put("type", ncsi.getType());
                    jsonNeighboringCellInfoObject.put("cid", ncsi.getCid());
                    jsonNeighboringCellInfoObject.put("lac", ncsi.getLac());
                    jsonNeighboringCellInfoObject.put("psc", ncsi.getPsc());
                    jsonNeighboringCellInfoObject.put("rssi", ncsi.getRssi());
                    jsonNeighboringCellInfoArray.put(jsonNeighboringCellInfoObject);
                }

                jsonNetworkInfoObject.put("neighboringCellInfo", jsonNeighboringCellInfoArray);

                JSONObject jsonCellLocationObject = new JSONObject();

                String phoneType = report.getTelephoneType();
                String networkType = report.getNetworkType();
                jsonNetworkInfoObject.put("networkType", networkType);
                jsonNetworkInfoObject.put("phoneType", phoneType);
                // The cell location fields depend on the phone type. GSM sends cid and lac, plus
                // psc when known; CDMA sends the base-station fields. Any other type leaves
                // cellLocation with at most mcc, mnc and the LTE fields. A null phone or network
                // type throws NullPointerException, which is caught below and stops further
                // reports from being added.
                if (phoneType.equals("GSM")) {
                    jsonCellLocationObject.put("cid", report.getCellIdentifier());
                    jsonCellLocationObject.put("lac", report.getLocalAreaCode());
                    // -1 marks an unknown value throughout this block; such fields are left out
                    // rather than sent as -1.
                    if (report.getPsc() != -1) {
                        jsonCellLocationObject.put("psc", report.getPsc());
                    }
                } else if (phoneType.equals("CDMA")) {
                    jsonCellLocationObject.put("stationId", report.getStationId());
                    jsonCellLocationObject.put("stationLatitude", report.getStationLatitude());
                    jsonCellLocationObject.put("stationLongitude", report.getStationLongitude());
                    jsonCellLocationObject.put("networkId", report.getNetworkId());
                    jsonCellLocationObject.put("systemId", report.getSystemId());
                }

                JSONObject jsonCellStrengthObject = new JSONObject();
                jsonCellStrengthObject.put("signalStrength", report.getSignalStrength());

                if (report.getMcc() != -1) {
                    jsonCellLocationObject.put("mcc", report.getMcc());
                }
                if (report.getMnc() != -1) {
                    jsonCellLocationObject.put("mnc", report.getMnc());
                }

                // For LTE, pci and tac go into the location object, but the timing advance goes
                // into the strength object.
                if (networkType.equals("LTE")) {
                    if (report.getPci() != -1) {
                        jsonCellLocationObject.put("pci", report.getPci());
                    }
                    if (report.getTac() != -1) {
                        jsonCellLocationObject.put("tac", report.getTac());
                    }
                    if (report.getTimingAdvance() != -1) {
                        jsonCellStrengthObject.put("timingAdvance", report.getTimingAdvance());
                    }
                }

                jsonNetworkInfoObject.put("cellLocation", jsonCellLocationObject);
                jsonNetworkInfoObject.put("cellStrength", jsonCellStrengthObject);

                jsonReportObject.put("networkInfo", jsonNetworkInfoObject);

                jsonReportObject.put("udid", Installation.getDeviceId(app));
                jsonReportObject.put("osversion", Build.VERSION.RELEASE);
                jsonReportObject.put("devicetype", "Android");
                jsonReportObject.put("devicemodel", Build.MODEL);

                // tempID travels with each report. The reply is matched back to reports by
                // position in parseSetReportResponseAndSaveReportsInDatabase.
                jsonReportObject.put("tempID", report.getTempId());

                // Finally add the object to the array
                jsonArrayReports.put(jsonReportObject);
            }
            jsonSetReportObject.put("reports", jsonArrayReports);
            Log.d(TAG, "report: " + jsonArrayReports.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        JSONObject jsonResponse;
        try {
            jsonResponse = postRequest(app, SET_REPORT, jsonSetReportObject);
            parseSetReportResponseAndSaveReportsInDatabase(app, reports, jsonResponse);
        } catch (IOException e) {
            throw e;
        }
        // Reads the id that the response parser wrote into the first report. If "reportIds" could
        // not be parsed, this is whatever id the report held before the call.
        return reports.get(0).getId();
    }

    /**
     * Sets the pending status before handing the report to the shared DatabaseManager.
     */
    private void saveReportInDatabase(ApplicationCelreport app, Report report) {
        DatabaseManager databaseManager = ApplicationCelreport.getDatabaseManager();
        report.setStatus(ConstantsApplication.INITIAL_REPORT_STATUS_PENDING);
        databaseManager.saveReport(report);
    }

    /**
     * Pairs the i-th entry of "reportIds" with the i-th report in the list, so it relies on the
     * server answering in request order. More ids than reports makes reports.get throw
     * IndexOutOfBoundsException. Each matched report gets its server id and tempID plus the
     * initial and open statuses, and is passed to saveReport again.
     */
    private void parseSetReportResponseAndSaveReportsInDatabase(ApplicationCelreport app, LinkedList<Report> reports,
                                                                JSONObject jsonResponse) {
        try {
            JSONArray jsonArrayReportsIds = jsonResponse.getJSONArray("reportIds");
            DatabaseManager databaseManager = ApplicationCelreport.getDatabaseManager();
            for (int i = 0; i < jsonArrayReportsIds.length(); i++) {
                JSONObject entryIds = jsonArrayReportsIds.getJSONObject(i);
                int reportId = entryIds.getInt("id");
                int tempId = entryIds.getInt("tempID");
                // save them on DB
                Report report = reports.get(i);
                report.setId(reportId);
                report.setTempId(tempId);
                report.setStatus(ConstantsApplication.INITIAL_REPORT_STATUS);
                report.setUniversalStatus(ConstantsApplication.UNIVERSAL_STATUS_OPEN);
                databaseManager.saveReport(report);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stored mobile number, the token and the ids, and returns the server's "success"
     * flag. It returns false if building the request or reading the flag fails. Network and server
     * errors still propagate because only JSONException is caught. An empty id array is sent as an
     * empty JSON array.
     */
    public boolean deleteNotifications(ApplicationCelreport app, int[] notificationsIds) throws IOException,
            ErrorException {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        String mobileNumber = sharedPrefs.getString(ConstantsSharedPrefs.KEY_MOBILE_NUMBER, null);
        JSONObject jsonDeleteNotificationsObject = new JSONObject();
        try {
            jsonDeleteNotificationsObject.put("token", app.getToken());
            jsonDeleteNotificationsObject.put("mobileNumber", mobileNumber);
            // Called here and again inside postRequest on the same object.
            JSonUtils.fillInfoOperatorAndAppName(app, jsonDeleteNotificationsObject);

            JSONArray jsonArrayNotifications = new JSONArray();
            for (int i = 0; i < notificationsIds.length; i++) {
                jsonArrayNotifications.put(notificationsIds[i]);
            }
            jsonDeleteNotificationsObject.put("notificationsIds", jsonArrayNotifications);
            JSONObject jsonResponse = postRequest(app, DELETE_NOTIFICATIONS, jsonDeleteNotificationsObject);
            return jsonResponse.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Marks notifications and comments as read in one request. Both arrays are required: an empty
     * array sends an empty list, and a null array throws NullPointerException before anything is
     * posted. Returns the server's "success" flag, or false on a JSON error.
     */
    public boolean setRead(ApplicationCelreport app, int[] notificationsIds, int[] commentsIds) throws IOException,
            ErrorException {
        JSONObject jsonSetReadObject = new JSONObject();
        try {
            jsonSetReadObject.put("token", app.getToken());
            JSonUtils.fillInfoOperatorAndAppName(app, jsonSetReadObject);

            JSONArray jsonArrayNotifications = new JSONArray();
            for (int i = 0; i < notificationsIds.length; i++) {
                jsonArrayNotifications.put(notificationsIds[i]);
            }
            jsonSetReadObject.put("notificationsIds", jsonArrayNotifications);
            JSONArray jsonArrayComments = new JSONArray();
            for (int i = 0; i < commentsIds.length; i++) {
                jsonArrayComments.put(commentsIds[i]);
            }
            jsonSetReadObject.put("commentsIds", jsonArrayComments);
            JSONObject jsonResponse = postRequest(app, SET_READ, jsonSetReadObject);
            return jsonResponse.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts only the token and the server report id. Returns the "success" flag, or false if it is
     * absent.
     */
    public boolean deleteReport(ApplicationCelreport app, int reportId) throws IOException, ErrorException {
        JSONObject jsonDeleteReportObject = new JSONObject();
        try {
            jsonDeleteReportObject.put("token", app.getToken());
            jsonDeleteReportObject.put("reportid", reportId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonResponse = postRequest(app, DELETE_REPORTS, jsonDeleteReportObject);
        return parseDeletereportResponse(jsonResponse);
    }

    private boolean parseDeletereportResponse(JSONObject jsonResponse) {
        boolean success = false;
        try {
            success = jsonResponse.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Incremental like getUpdates, but keyed by its own stored timestamp. Returns the reports in
     * this reply, which are also saved to the database.
     */
    public LinkedList<Report> getUserReports(ApplicationCelreport app) throws IOException, ErrorException {
        JSONObject jsonGetUserReportsObject = new JSONObject();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        String lastTimeStamp = sharedPrefs.getString(ConstantsSharedPrefs.KEY_SERVER_TIMESTAMP_GET_USER_REPORTS, null);
        if (lastTimeStamp == null) {
            lastTimeStamp = TimeUtils.getTimestampFrom1900();
        }

        try {
            jsonGetUserReportsObject.put("token", app.getToken());
            jsonGetUserReportsObject.put("timestamp", lastTimeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonResponse = postRequest(app, GET_USER_REPORTS, jsonGetUserReportsObject);

        return parseGetUserReportsResponse(app, jsonResponse);
    }

    /**
     * Each report, with its comments, is saved as soon as it is parsed. A JSONException partway
     * through the list keeps the reports already stored, returns them and leaves the timestamp
     * unchanged. The reply field is "horizontalaccuracy" in lower case, unlike the field name sent
     * in setReport.
     */
    private LinkedList<Report> parseGetUserReportsResponse(ApplicationCelreport app, JSONObject jsonResponse) {
        LinkedList<Report> reports = new LinkedList<Report>();
        DatabaseManager databaseManager = ApplicationCelreport.getDatabaseManager();
        try {
            JSONArray jsonArrayReports = jsonResponse.getJSONArray("reports");
            for (int i = 0; i < jsonArrayReports.length(); i++) {
                JSONObject jsonReport = jsonArrayReports.getJSONObject(i);
                Report report = new Report();

                report.setTempId(jsonReport.getInt("tempID"));
                report.setId(jsonReport.getInt("id"));
                report.setCode(jsonReport.getString("code"));
                report.setHorizontalAccuracy(jsonReport.getDouble("horizontalaccuracy"));
                report.setLat(jsonReport.getDouble("lat"));
                report.setLon(jsonReport.getDouble("lon"));
                report.setLocation(jsonReport.getString("location"));
                report.setUniversalStatus(jsonReport.getInt("universalClientStatus"));
                report.setIdCustomer(jsonReport.getString("idPerCustomer"));
                report.setStatus(jsonReport.getInt("status"));
                report.setDatetime(jsonReport.getString("timestamp"));

                // Comments are appended to the list returned by getComments, so saveReport
                // receives them with the report.
                LinkedList<Comment> comments = report.getComments();
                JSONArray jsonArrayComments = jsonReport.getJSONArray("comments");
                for (int j = 0; j < jsonArrayComments.length(); j++) {
                    JSONObject jsonComment = jsonArrayComments.getJSONObject(j);
                    Comment comment = new Comment();
                    comment.setId(jsonComment.getInt("id"));
                    comment.setText(jsonComment.getString("text"));
                    comment.setOwn(jsonComment.getBoolean("own"));
                    comment.setTimestamp(jsonComment.getString("timestamp"));
                    comment.setRead(jsonComment.getBoolean("read"));
                    comments.add(comment);
                }

                // Save in DB
                databaseManager.saveReport(report);
                reports.add(report);
            }
            // save the servertimestamp on shared preferences
            String timestamp = jsonResponse.getString("servertimestamp");
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
            Editor editor = sharedPrefs.edit();
            editor.putString(ConstantsSharedPrefs.KEY_SERVER_TIMESTAMP_GET_USER_REPORTS, timestamp);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return reports;
    }

    /**
     * Variant for new comments: on a network failure they are written to the database before the
     * exception is rethrown.
     */
    public boolean setReportComment(ApplicationCelreport app, Report report) throws ErrorException, IOException {
        boolean updateComment = false;
        return setReportComment(app, report, updateComment);
    }

    /**
     * Sends every comment of the report, each tagged with report.getId(), and returns whether the
     * server accepted them. With updateComment false, a failed post stores the comment locally and
     * a successful one saves all comments with their new ids. With updateComment true, the
     * existing rows are updated instead. An ErrorException from the server is not caught here, so
     * nothing is stored in that case.
     */
    @SuppressWarnings("deprecation")
    public boolean setReportComment(ApplicationCelreport app, Report report, boolean updateComment)
            throws ErrorException, IOException {

        JSONObject jsonSetReportCommentObject = new JSONObject();
        try {
            jsonSetReportCommentObject.put("token", app.getToken());

            JSONArray jsonArrayComments = new JSONArray();
            for (Comment comment : report.getComments()) {
                JSONObject jsonCommentObject = new JSONObject();
                jsonCommentObject.put("reportid", report.getId());
                jsonCommentObject.put("text", comment.getText());
                jsonCommentObject.put("datetime", comment.getTimestamp());
                jsonArrayComments.put(jsonCommentObject);
            }
            jsonSetReportCommentObject.put("comments", jsonArrayComments);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("TAG", "comment: " + jsonSetReportCommentObject.optJSONArray("comments"));

        JSONObject jsonResponse;
        try {
            jsonResponse = postRequest(app, SET_REPORT_COMMENT, jsonSetReportCommentObject);
        } catch (IOException e) {
            // On error save the comment on the database.
            if (!updateComment) {
                // Runs only for IOException, which includes malformed replies wrapped by
                // postRequest. It runs before the rethrow, so the caller still sees the failure.
                saveCommentInDatabase(app, report);
            }
            throw e;
        }
        return parseSetReportCommentResponse(app, report, jsonResponse, updateComment);
    }

    /**
     * Sets the report id only on the first comment, then hands the whole report to saveComments.
     */
    @SuppressWarnings("static-access")
    private void saveCommentInDatabase(ApplicationCelreport app, Report report) {
        DatabaseManager databaseManager = ApplicationCelreport.getDatabaseManager();
        Comment comment = report.getComments().get(0);
        comment.setReportId(report.getId());

        databaseManager.saveComments(report);
    }

    /**
     * Ids in "ids" are matched to comments by position, as in setReport, and a false "success"
     * stores nothing. In update mode each comment is written as soon as it is matched. In insert
     * mode the report's comments are saved once, after all ids have been assigned.
     */
    private boolean parseSetReportCommentResponse(ApplicationCelreport app, Report report, JSONObject jsonResponse,
                                                  boolean updateComment) {
        DatabaseManager databaseManager = ApplicationCelreport.getDatabaseManager();
        boolean success = false;
        try {
            success = jsonResponse.getBoolean("success");
            if (success) {
                LinkedList<Comment> comments = report.getComments();
                JSONArray jsonArrayIds = jsonResponse.getJSONArray("ids");
                for (int i = 0; i < jsonArrayIds.length(); i++) {
                    int commentId = jsonArrayIds.getInt(i);
                    Comment comment = comments.get(i);
                    comment.setId(commentId);
                    comment.setReportId(report.getId());

                    if (updateComment) {
                        databaseManager.updateComment(comment);
                    }
                }

                if (!updateComment) {
                    databaseManager.saveComments(report);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Sends the report's coordinates and location text for an existing server report id. Returns
     * "success", or false if it is missing.
     */
    public boolean setReportLocation(ApplicationCelreport app, Report report) throws IOException, ErrorException {
        JSONObject jsonSetReportLocationObject = new JSONObject();
        try {
            jsonSetReportLocationObject.put("token", app.getToken());
            jsonSetReportLocationObject.put("reportid", report.getId());
            jsonSetReportLocationObject.put("lat", report.getLat());
            jsonSetReportLocationObject.put("lon", report.getLon());
            jsonSetReportLocationObject.put("location", report.getLocation());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonResponse = postRequest(app, SET_REPORT_LOCATION, jsonSetReportLocationObject);
        return parsesetReportLocationResponse(jsonResponse);
    }

    private boolean parsesetReportLocationResponse(JSONObject jsonResponse) {
        boolean success = false;
        try {
            success = jsonResponse.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns true only when every notification and the new server timestamp were parsed. Network
     * and server errors still throw.
     */
    public boolean getNotifications(ApplicationCelreport app) throws IOException, ErrorException {
        JSONObject jsonGetNotificationsObject = new JSONObject();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        String lastTimeStamp = sharedPrefs.getString(ConstantsSharedPrefs.KEY_SERVER_TIMESTAMP_GET_NOTIFICATIONS, null);
        if (lastTimeStamp == null) {
            lastTimeStamp = TimeUtils.getTimestampFrom1900();
        }

        try {
            jsonGetNotificationsObject.put("token", app.getToken());
            jsonGetNotificationsObject.put("timestamp", lastTimeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonResponse = postRequest(app, GET_NOTIFICATIONS, jsonGetNotificationsObject);
        return parsegetNotificationsResponse(app, jsonResponse);
    }

    /**
     * Notifications are saved one by one inside the loop. On a JSONException the ones already
     * saved remain, the timestamp is not advanced and false is returned.
     */
    private boolean parsegetNotificationsResponse(ApplicationCelreport app, JSONObject jsonResponse) {
        DatabaseManager databaseManager = ApplicationCelreport.getDatabaseManager();
        try {
            JSONArray jsonArrayNotifications = jsonResponse.getJSONArray("notifications");
            for (int i = 0; i < jsonArrayNotifications.length(); i++) {
                JSONObject jsonNotification = jsonArrayNotifications.getJSONObject(i);
                Notification notification = new Notification();
                notification.setId(jsonNotification.getInt("id"));
                notification.setDatetime(jsonNotification.getString("timestamp"));
                notification.setText(jsonNotification.getString("text"));
                notification.setRead(jsonNotification.getBoolean("read"));
                notification.setType(jsonNotification.getInt("type"));

                // Save in DB
                databaseManager.saveNotifications(notification);
            }
            // save the servertimestamp on shared preferences
            String timestamp = jsonResponse.getString("servertimestamp");
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
            Editor editor = sharedPrefs.edit();
            editor.putString(ConstantsSharedPrefs.KEY_SERVER_TIMESTAMP_GET_NOTIFICATIONS, timestamp);
            editor.commit();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A mobile number that was never stored is null, and JSONObject.put with a null value drops
     * the key, so the request then carries only the token.
     */
    public boolean getUsageStats(ApplicationCelreport app) throws IOException, ErrorException {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        String mobileNumber = sharedPrefs.getString(ConstantsSharedPrefs.KEY_MOBILE_NUMBER, null);
        try {
            JSONObject jsonContent = new JSONObject();
            jsonContent.put("mobileNumber", mobileNumber);
            jsonContent.put("token", app.getToken());
            JSONObject jsonResponse = postRequest(app, GET_USAGE_STATS, jsonContent);
            return parseGetUsageStats(app, jsonResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * All nine counters are read before any is written, so a single missing field leaves every
     * stored statistic unchanged.
     */
    public boolean parseGetUsageStats(ApplicationCelreport app, JSONObject jsonResponse) {
        try {
            int reportSent = jsonResponse.getInt("reportsSent");
            int reportsClosed = jsonResponse.getInt("reportsClosed");
            int reportsInProgress = jsonResponse.getInt("reportsInProgress");
            int reportsOpen = jsonResponse.getInt("reportsOpen");
            int reportsWithoutComments = jsonResponse.getInt("reportsWithoutComments");
            int reportsWithComments = jsonResponse.getInt("reportsWithComments");
            int notifications = jsonResponse.getInt("notifsReceived");
            int commentsSent = jsonResponse.getInt("commentsSent");
            int commentsReceived = jsonResponse.getInt("commentsReceived");

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
            Editor editor = sharedPrefs.edit();
            editor.putInt(ConstantsSharedPrefs.KEY_REPORTS_SENT, reportSent);
            editor.putInt(ConstantsSharedPrefs.KEY_REPORT_NO_COMMENTS, reportsWithoutComments);
            editor.putInt(ConstantsSharedPrefs.KEY_REPORT_WITH_COMMENTS, reportsWithComments);
            editor.putInt(ConstantsSharedPrefs.KEY_NOTIFICATIONS_RECEIVED, notifications);
            editor.putInt(ConstantsSharedPrefs.KEY_COMMENTS_SENT, commentsSent);
            editor.putInt(ConstantsSharedPrefs.KEY_COMMENTS_RECEIVED, commentsReceived);
            editor.putInt(ConstantsSharedPrefs.KEY_REPORTS_OPEN, reportsOpen);
            editor.putInt(ConstantsSharedPrefs.KEY_REPORTS_IN_PROGRESS, reportsInProgress);
            editor.putInt(ConstantsSharedPrefs.KEY_REPORTS_CLOSED, reportsClosed);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches the profile and stores it under the same preference keys that setUserProfile reads
     * back.
     */
    public boolean getUserProfile(ApplicationCelreport app) throws IOException, ErrorException {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        String mobileNumber = sharedPrefs.getString(ConstantsSharedPrefs.KEY_MOBILE_NUMBER, null);
        try {
            JSONObject jsonContent = new JSONObject();
            jsonContent.put("mobileNumber", mobileNumber);
            jsonContent.put("token", app.getToken());
            JSONObject jsonResponse = postRequest(app, GET_USER_PROFILE, jsonContent);
            return parseGetUserProfile(app, jsonResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each profile field arrives as an object whose "value" member holds the text. All five are
     * read before anything is written, so one missing field stores none of them.
     */
    private boolean parseGetUserProfile(ApplicationCelreport app, JSONObject jsonResponse) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        try {
            Editor editor = sharedPrefs.edit();
            String title = jsonResponse.getJSONObject("title").getString("value");
            String firstName = jsonResponse.getJSONObject("firstName").getString("value");
            String lastName = jsonResponse.getJSONObject("lastName").getString("value");
            String company = jsonResponse.getJSONObject("company").getString("value");
            String email = jsonResponse.getJSONObject("email").getString("value");

            editor.putString("user_title", title);
            editor.putString("first_name", firstName);
            editor.putString("last_name", lastName);
            editor.putString("company", company);
            editor.putString("email", email);
            editor.commit();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the locally stored profile; any preference that was never set is null, and its key is
     * left out of the request. Returns the server's "success" flag, or false on a JSON error.
     */
    public boolean setUserProfile(ApplicationCelreport app) throws IOException, ErrorException {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        String mobileNumber = sharedPrefs.getString(ConstantsSharedPrefs.KEY_MOBILE_NUMBER, null);

        String title = sharedPrefs.getString("user_title", null);
        String firstName = sharedPrefs.getString("first_name", null);
        String lastName = sharedPrefs.getString("last_name", null);
        String company = sharedPrefs.getString("company", null);
        String email = sharedPrefs.getString("email", null);

        try {
            JSONObject jsonContent = new JSONObject();
            jsonContent.put("mobileNumber", mobileNumber);
            jsonContent.put("token", app.getToken());

            jsonContent.put("title", title);
            jsonContent.put("firstName", firstName);
            jsonContent.put("lastName", lastName);
            jsonContent.put("company", company);
            jsonContent.put("email", email);

            JSONObject jsonResponse = postRequest(app, SET_USER_PROFILE, jsonContent);
            return parseSetUserProfileResponse(jsonResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false when "success" is missing, rather than throwing.
     */
    private boolean parseSetUserProfileResponse(JSONObject jsonResponse) {
        boolean success = false;
        try {
            success = jsonResponse.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }
}
