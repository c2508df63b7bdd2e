/*
 * Serves JSON over HTTP on a loopback port picked at start, under the /ws context: handle reads
 * the whole request body, takes the last path segment as the method name and passes both to reply,
 * which is synchronized, so requests run one at a time against the shared maps and id counters,
 * and faults come back with status 200 as an error object. The catalogue and the seeded users are
 * built once by load before the server starts. UserRegistration stores a random four-digit code
 * per number, UserValidation accepts only the MD5 hex of that code and then creates the user if
 * needed and issues a token, and any method name other than the four handled first, known or not,
 * needs a token found in mTokens. Change filtering compares the "yyyy-MM-dd HH:mm:ss" stamps as
 * text.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working replacement of the operator's web service, for runs and tests. It answers every
 * method JsonManager posts to WEBSERVICE_URL + "/" + method on 127.0.0.1 (a free port), with the
 * request and reply keys JsonManager writes and parses, and keeps its state in memory.
 * <p>
 * The state is seeded from stubs/webservice/webservice-data.json (read relative to the working
 * directory, the project root under Maven). Its "catalogue" is GetUpdates' content in a compact
 * form: incidences with one description per language, resources as {key: {lang: text}},
 * userTitles as {lang: [titles]} and incidenceLinks as {type: value}; they are expanded here into
 * the rows GetUpdates answers. Its "users" are the back office's part per mobile number (as the
 * app sends it, without the country prefix): permissions, profile, reports with operator comments
 * and notifications; ids are given out here, in order.
 * <p>
 * Timestamps are "yyyy-MM-dd HH:mm:ss" text, which sorts in time order. GetUpdates,
 * GetUserReports and GetNotifications answer what changed at or after the timestamp sent (the app
 * stores the rows again without harm); a report or notification without a "changed" stamp is
 * always answered. An error is {"error": {"code", "description"}}.
 */
public class WebServiceStandIn implements HttpHandler {

    private static final String DATA_FILE = "stubs/webservice/webservice-data.json";
    private static final String[] REPORT_KEYS = { "id", "tempID", "code", "horizontalaccuracy", "lat",
            "lon", "location", "universalClientStatus", "idPerCustomer", "status", "timestamp", "comments" };
    private static final String[] NOTIFICATION_KEYS = { "id", "timestamp", "text", "read", "type" };
    private static final String[] PROFILE_KEYS = { "title", "firstName", "lastName", "company", "email" };
    private static final String[] CATALOGUE_KEYS = { "incidences", "resources", "langsList", "userTitles",
            "incidenceLinks", "urlsTour" };

    private HttpServer mServer;
    private final JSONObject mCatalogue = new JSONObject();
    private String mCatalogueStamp;
    /** Mobile number to the user's live state. A number is known once validated or seeded. */
    private final Map<String, JSONObject> mUsers = new HashMap<String, JSONObject>();
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private final Map<String, String> mCodes = new HashMap<String, String>();
    private final Random mRandom = new Random();
    private int mNextReportId = 1;
    private int mNextCommentId = 1;
    private int mNextNotificationId = 1;

    /** A reply that is an error: {"error": {"code", "description"}}. */
    private static class Fault extends Exception {
        final String code;

        Fault(String code, String description) {
            super(description);
            this.code = code;
        }
    }

    /**
     * Starts the stand-in on a free loopback port and loads the data file.
     */
    public static WebServiceStandIn start() throws IOException, JSONException {
        WebServiceStandIn ws = new WebServiceStandIn();
        ws.load(new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)));
        ws.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ws.mServer.createContext("/ws", ws);
        ws.mServer.start();
        return ws;
    }

    /** The value for ConstantsNetwork.WEBSERVICE_URL, e.g. "http://127.0.0.1:PORT/ws". */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/ws";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The last validation code "sent by SMS" to this number, or null. */
    public synchronized String getCode(String number) {
        return mCodes.get(number);
    }

    /**
     * The live state of a known number (permissions, profile, reports with their comments,
     * notifications, notificationToken), or null.
     */
    public synchronized JSONObject getUser(String number) {
        return mUsers.get(number);
    }

    private void load(JSONObject data) throws JSONException {
        mCatalogueStamp = now();
        JSONObject catalogue = data.getJSONObject("catalogue");
        JSONArray incidences = new JSONArray();
        JSONArray list = catalogue.getJSONArray("incidences");
        for (int i = 0; i < list.length(); i++) {
            JSONObject incidence = list.getJSONObject(i);
            JSONObject descriptions = incidence.getJSONObject("description");
            for (Iterator<String> langs = descriptions.keys(); langs.hasNext();) {
                String lang = langs.next();
                incidences.put(new JSONObject().put("code", incidence.getString("code"))
                        .put("description", descriptions.getString(lang)).put("icon", incidence.getString("icon"))
                        .put("lang", lang).put("order", incidence.getInt("order"))
                        .put("type", incidence.getString("type")).put("deleted", false));
            }
        }
        JSONArray resources = new JSONArray();
        JSONObject textsByKey = catalogue.getJSONObject("resources");
        for (Iterator<String> it = textsByKey.keys(); it.hasNext();) {
            String key = it.next();
            JSONObject texts = textsByKey.getJSONObject(key);
            for (Iterator<String> langs = texts.keys(); langs.hasNext();) {
                String lang = langs.next();
                resources.put(new JSONObject().put("code", key).put("description", texts.getString(lang))
                        .put("lang", lang));
            }
        }
        JSONArray titles = new JSONArray();
        JSONObject titlesByLang = catalogue.getJSONObject("userTitles");
        for (Iterator<String> langs = titlesByLang.keys(); langs.hasNext();) {
            String lang = langs.next();
            JSONArray names = titlesByLang.getJSONArray(lang);
            for (int i = 0; i < names.length(); i++) {
                titles.put(new JSONObject().put("lang", lang).put("description", names.getString(i)));
            }
        }
        JSONArray links = new JSONArray();
        JSONObject linksByType = catalogue.getJSONObject("incidenceLinks");
        for (Iterator<String> types = linksByType.keys(); types.hasNext();) {
            String type = types.next();
            links.put(new JSONObject().put("type", type).put("value", linksByType.getString(type)));
        }
        mCatalogue.put("incidences", incidences).put("resources", resources)
                .put("langsList", catalogue.getJSONArray("langsList")).put("userTitles", titles)
                .put("incidenceLinks", links).put("urlsTour", catalogue.getJSONArray("urlsTour"));

        JSONObject users = data.getJSONObject("users");
        for (Iterator<String> numbers = users.keys(); numbers.hasNext();) {
            String number = numbers.next();
            JSONObject user = users.getJSONObject(number);
            JSONArray reports = user.getJSONArray("reports");
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i);
                int status = report.getInt("status");
                report.put("id", mNextReportId++).put("tempID", 0).put("changed", mCatalogueStamp)
                        .put("universalClientStatus", status == 3 ? 2 : 1)
                        .put("idPerCustomer", report.optString("idPerCustomer", ""));
                JSONArray comments = report.getJSONArray("comments");
                for (int j = 0; j < comments.length(); j++) {
                    comments.getJSONObject(j).put("id", mNextCommentId++);
                }
            }
            JSONArray notifications = user.getJSONArray("notifications");
            for (int i = 0; i < notifications.length(); i++) {
                notifications.getJSONObject(i).put("id", mNextNotificationId++).put("changed", mCatalogueStamp);
            }
            mUsers.put(number, user);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        byte[] bytes = reply(method, body.toString("UTF-8").trim()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String reply(String method, String request) {
        try {
            try {
                return answer(method, new JSONObject(request.length() == 0 ? "{}" : request)).toString();
            } catch (Fault f) {
                return errorReply(f.code, f.getMessage());
            } catch (JSONException e) {
                return errorReply("ERR_001", "Bad request: " + e.getMessage());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String errorReply(String code, String description) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("description", description))
                .toString();
    }

    private JSONObject answer(String method, JSONObject req) throws JSONException, Fault {
        JSONObject reply = new JSONObject();
        if (method.equals("UserRegistration")) {
            String number = req.getString("mobileNumber");
            String code = String.format(Locale.US, "%04d", mRandom.nextInt(10000));
            mCodes.put(number, code);
            System.out.println("SMS to " + number + ": " + code);
            return reply.put("success", true);
        } else if (method.equals("UserValidation")) {
            String number = req.getString("mobileNumber");
            String code = mCodes.get(number);
            if (code == null || !md5(code).equalsIgnoreCase(req.getString("validationCode"))) {
                throw new Fault("ERR_005", "The validation code is not valid.");
            }
            JSONObject user = mUsers.get(number);
            if (user == null) {
                user = new JSONObject().put("permissions", "basic").put("profile", new JSONObject())
                        .put("reports", new JSONArray()).put("notifications", new JSONArray());
                mUsers.put(number, user);
            }
            return reply.put("token", newToken(number, user)).put("permissions", user.getString("permissions"));
        } else if (method.equals("GetAuthentication")) {
            String number = req.optString("mobileNumber");
            JSONObject user = mUsers.get(number);
            if (user == null) {
                throw new Fault("ERR_024", "The user does not exist. Please register again.");
            }
            String token = user.has("token") ? user.getString("token") : newToken(number, user);
            return reply.put("token", token).put("permissions", user.getString("permissions"));
        } else if (method.equals("GetUpdates")) {
            boolean changed = req.optString("timestamp").compareTo(mCatalogueStamp) <= 0;
            for (String key : CATALOGUE_KEYS) {
                reply.put(key, changed ? mCatalogue.getJSONArray(key) : new JSONArray());
            }
            return reply.put("servertimestamp", now());
        }

        JSONObject user = user(req);
        JSONArray reports = user.getJSONArray("reports");
        JSONArray notifications = user.getJSONArray("notifications");
        if (method.equals("RegisterNotificationToken")) {
            user.put("notificationToken", req.optString("notificationtoken"));
        } else if (method.equals("SetReport")) {
            JSONArray sent = req.getJSONArray("reports");
            JSONArray ids = new JSONArray();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject r = sent.getJSONObject(i);
                JSONObject report = new JSONObject().put("id", mNextReportId++).put("tempID", r.optInt("tempID"))
                        .put("code", r.getString("code")).put("horizontalaccuracy", r.optDouble("horizontalAccuracy", 0))
                        .put("lat", r.optDouble("lat", 0)).put("lon", r.optDouble("lon", 0))
                        .put("location", r.optString("location", "")).put("universalClientStatus", 1)
                        .put("idPerCustomer", "").put("status", 1).put("timestamp", r.optString("datetime", now()))
                        .put("comments", new JSONArray()).put("wifi", r.optBoolean("wifi"))
                        .put("networkInfo", r.optJSONObject("networkInfo")).put("changed", now());
                reports.put(report);
                ids.put(new JSONObject().put("id", report.getInt("id")).put("tempID", report.getInt("tempID")));
            }
            return reply.put("reportIds", ids);
        } else if (method.equals("DeleteReport")) {
            remove(reports, req.getInt("reportid"));
        } else if (method.equals("GetUserReports")) {
            return reply.put("reports", changedSince(reports, req.optString("timestamp"), REPORT_KEYS))
                    .put("servertimestamp", now());
        } else if (method.equals("SetReportComment")) {
            JSONArray sent = req.getJSONArray("comments");
            JSONArray ids = new JSONArray();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject c = sent.getJSONObject(i);
                JSONObject report = report(reports, c.getInt("reportid"));
                int id = mNextCommentId++;
                report.getJSONArray("comments").put(new JSONObject().put("id", id).put("text", c.getString("text"))
                        .put("own", true).put("timestamp", c.optString("datetime", now())).put("read", true));
                report.put("changed", now());
                ids.put(id);
            }
            reply.put("ids", ids);
        } else if (method.equals("SetReportLocation")) {
            report(reports, req.getInt("reportid")).put("lat", req.optDouble("lat", 0)).put("lon", req.optDouble("lon", 0))
                    .put("location", req.optString("location", "")).put("changed", now());
        } else if (method.equals("GetNotifications")) {
            return reply.put("notifications", changedSince(notifications, req.optString("timestamp"), NOTIFICATION_KEYS))
                    .put("servertimestamp", now());
        } else if (method.equals("SetRead")) {
            JSONArray ids = req.optJSONArray("notificationsIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject notification = find(notifications, ids.getInt(i));
                if (notification != null) {
                    notification.put("read", true);
                }
            }
            ids = req.optJSONArray("commentsIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                for (int j = 0; j < reports.length(); j++) {
                    JSONObject comment = find(reports.getJSONObject(j).getJSONArray("comments"), ids.getInt(i));
                    if (comment != null) {
                        comment.put("read", true);
                    }
                }
            }
        } else if (method.equals("DeleteNotifications")) {
            JSONArray ids = req.getJSONArray("notificationsIds");
            for (int i = 0; i < ids.length(); i++) {
                remove(notifications, ids.getInt(i));
            }
        } else if (method.equals("GetUserProfile")) {
            JSONObject profile = user.getJSONObject("profile");
            for (String key : PROFILE_KEYS) {
                reply.put(key, new JSONObject().put("value", profile.optString(key, "")));
            }
            return reply;
        } else if (method.equals("SetUserProfile")) {
            JSONObject profile = user.getJSONObject("profile");
            for (String key : PROFILE_KEYS) {
                if (req.has(key)) {
                    profile.put(key, req.getString(key));
                }
            }
        } else if (method.equals("GetUsageStats")) {
            return usageStats(reports, notifications);
        } else {
            throw new Fault("ERR_001", "Unknown method " + method);
        }
        return reply.put("success", true);
    }

    private JSONObject usageStats(JSONArray reports, JSONArray notifications) throws JSONException {
        int[] byStatus = new int[5];
        int withComments = 0;
        int commentsSent = 0;
        int commentsReceived = 0;
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            byStatus[report.getInt("status")]++;
            JSONArray comments = report.getJSONArray("comments");
            if (comments.length() > 0) {
                withComments++;
            }
            for (int j = 0; j < comments.length(); j++) {
                if (comments.getJSONObject(j).getBoolean("own")) {
                    commentsSent++;
                } else {
                    commentsReceived++;
                }
            }
        }
        return new JSONObject().put("reportsSent", reports.length()).put("reportsOpen", byStatus[1])
                .put("reportsInProgress", byStatus[2]).put("reportsClosed", byStatus[3])
                .put("reportsWithComments", withComments).put("reportsWithoutComments", reports.length() - withComments)
                .put("commentsSent", commentsSent).put("commentsReceived", commentsReceived)
                .put("notifsReceived", notifications.length());
    }

    private JSONObject user(JSONObject req) throws Fault {
        String number = mTokens.get(req.optString("token"));
        if (number == null) {
            throw new Fault("ERR_002", "The session is not valid.");
        }
        return mUsers.get(number);
    }

    private String newToken(String number, JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, number);
        user.put("token", token);
        return token;
    }

    private static JSONObject report(JSONArray reports, int id) throws JSONException, Fault {
        JSONObject report = find(reports, id);
        if (report == null) {
            throw new Fault("ERR_030", "The report does not exist.");
        }
        return report;
    }

    private static JSONObject find(JSONArray list, int id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optInt("id") == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static void remove(JSONArray list, int id) throws JSONException {
        for (int i = list.length() - 1; i >= 0; i--) {
            if (list.getJSONObject(i).optInt("id") == id) {
                list.remove(i);
            }
        }
    }

    private static JSONArray changedSince(JSONArray list, String timestamp, String[] keys) throws JSONException {
        JSONArray changed = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (item.optString("changed", timestamp).compareTo(timestamp) >= 0) {
                changed.put(new JSONObject(item, keys));
            }
        }
        return changed;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
