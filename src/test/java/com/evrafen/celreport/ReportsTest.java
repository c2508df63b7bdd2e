/*
 * Exercises the report screens from end to end: commenting on a report, the reports list with its
 * map and filters, a report's details with pin drags and place search, and the list of report
 * types. Tests read and edit the server's JSON through reports(), report() and lastComment(), and
 * the app's database through db(). setReachable points the service URL at a closed local port to
 * act offline. ShadowPlaces supplies the geocoder's answers, and it and the locale are static, so
 * both are reset around every test.
 */
package com.evrafen.celreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.constants.ConstantsNetwork;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.pojos.Comment;
import com.evrafen.celreport.pojos.Incidence;
import com.evrafen.celreport.pojos.Report;
import com.evrafen.celreport.providers.ReportContract;
import com.evrafen.celreport.utils.NetworkInfoUtils;
import com.evrafen.celreport.utils.TimeUtils;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pt.vodafone.netreport.R;

/**
 * The reports, from their screens to what the stand-in and the database hold: commenting, the
 * reports list, a report's details and the report types.
 */
public class ReportsTest extends AppTestBase {

    @Before
    @After
    public void resetLocaleAndPlaces() {
        ApplicationCelreport.setLocale("en-US");
        ShadowPlaces.clear();
    }

    /** A comment from Report sent, then one from Details written offline and sent later. */
    @Test
    public void commentOnReport() throws Exception {
        logIn(ADVANCED_NUMBER);
        // Loads the user's reports into the local database so that the screens and reportId have
        // data.
        new JsonManager().getUserReports(app);
        int lisboa = reportId("R-1001");
        int porto = reportId("R-1002");

        Intent reportSent = new Intent(app, ActivityReportSent.class)
                .putExtra(ConstantsApplication.EXTRA_ID_REPORT_SENT, lisboa);
        // EXTRA_ID_REPORT_SENT names the report whose comment button passes it on to the write
        // screen.
        ActivityReportSent sent = Robolectric.buildActivity(ActivityReportSent.class, reportSent).setup().get();
        sent.findViewById(R.id.button_comment).performClick();
        ActivityWriteComment write = Robolectric.buildActivity(ActivityWriteComment.class,
                shadowOf(sent).getNextStartedActivity()).setup().get();
        // The send button starts disabled while the comment text is empty.
        assertFalse(write.findViewById(R.id.button_comment).isEnabled());
        send(write, "Still no signal at home.");
        assertEquals("Still no signal at home.", lastComment(lisboa).getString("text"));
        assertTrue(lastComment(lisboa).getBoolean("own"));
        assertEquals(1, db().getNumberNewComments(lisboa)); // the operator's, not the own one

        ActivityDetails details = openDetails(porto, false);
        details.findViewById(R.id.comment_button).performClick();
        Intent fromDetails = shadowOf(details).getNextStartedActivity();
        assertEquals(porto, fromDetails.getIntExtra(ConstantsApplication.EXTRA_ID_REPORT_SENT, -1));
        // Going offline only now means this comment fails to send and is kept under
        // ID_COMMENTS_NOT_SENT.
        setReachable(false);
        write = Robolectric.buildActivity(ActivityWriteComment.class, fromDetails).setup().get();
        send(write, "Slow again tonight.");
        assertEquals(1, count(db().getAllCommentsById(ConstantsApplication.ID_COMMENTS_NOT_SENT)));
        // an operator's comment on another report, stamped the same second as the kept one
        Comment same = new Comment();
        same.setId(98);
        same.setTimestamp(db().getCommentsListById(porto).get(0).getTimestamp());
        Report other = new Report();
        other.setId(lisboa);
        other.getComments().add(same);
        // Comment 98 shares only a timestamp with the kept comment. Removing the kept one after it
        // is sent must leave 98, which the last assertion checks.
        db().saveComments(other);

        // back online, the reports list the comment screen opened sends the kept comment
        setReachable(true);
        Intent list = shadowOf(write).getNextStartedActivity();
        Robolectric.buildActivity(ActivityReportsList.class, list).setup();
        // The wait needs the comment both on the server and gone from the unsent store.
        waitFor(() -> "Slow again tonight.".equals(lastComment(porto).getString("text"))
                && count(db().getAllCommentsById(ConstantsApplication.ID_COMMENTS_NOT_SENT)) == 0);
        assertEquals(1, count(db().getCommentById(98)));
    }

    /** The list with an unsent report sent again, the map, filters, type dialog, delete. */
    @Test
    public void reportsList() throws Exception {
        logIn(ADVANCED_NUMBER);
        // Offline, setReport throws IOException. The Faro report is left to be sent again, which
        // the list opened below does once the network is back.
        setReachable(false);
        Report faro = new Report();
        faro.setCode("2");
        faro.setDatetime(TimeUtils.getActualTimestamp());
        faro.setLat(37.0194);
        faro.setLon(-7.9304);
        faro.setLocation("Faro");
        NetworkInfoUtils.fillReportNetworkInfo(app, faro);
        try {
            new JsonManager().setReport(app, new LinkedList<Report>(Arrays.asList(faro)));
            fail("sent offline");
        } catch (IOException expected) {
        }
        setReachable(true);

        ActivityReportsList activity = Robolectric.buildActivity(ActivityReportsList.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The red filter is selected when the list opens. Four rows means the Faro report was sent
        // and listed alongside the others.
        waitFor(() -> activity.findViewById(R.id.filter_red_bg).isSelected() && list.getAdapter() != null
                && list.getAdapter().getCount() == 4);
        assertEquals(4, reports().length());
        // Row 0 is the Faro report: code 2 shows as Weak signal, red, with no comments.
        assertRow(list, 0, "Weak signal", R.drawable.state_cell_red, "0");
        assertRow(list, 1, "R-1002 Slow data", R.drawable.state_cell_yellow, "2");
        // The filter labels count the reports per colour: two red, one yellow and one green, which
        // add up to the four rows.
        assertEquals("2 1 1", text(activity, R.id.filter_red_text) + " "
                + text(activity, R.id.filter_yellow_text) + " " + text(activity, R.id.filter_green_text));

        // the map: a marker per report; a marker's balloon, and a tap on it opens the details
        activity.findViewById(R.id.toggle_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = (MapView) activity.findViewById(R.id.mapview);
        // The first overlay holds one marker per report. Item 1 is R-1002, as its title confirms.
        ItemizedOverlay<?> markers = (ItemizedOverlay<?>) map.getOverlays().get(0);
        assertEquals(4, markers.size());
        OverlayItem porto = markers.getItem(1);
        assertEquals("R-1002 Slow data", porto.getTitle());
        // The marker's geo point is projected to screen pixels so that the tap, a down, move and
        // up at one spot, lands on it and opens its balloon.
        Point p = map.getProjection().toPixels(porto.getPoint(), null);
        gesture(map, p.x, p.y, p.x, p.y);
        View balloon = map.findViewById(R.id.info_container);
        assertEquals("2", text(balloon, R.id.report_balloon_text));
        // A tap inside the balloon starts that report's details.
        gesture(balloon, 1, 1, 1, 1);
        assertEquals(ReportContract.Reports.buildReportUri(String.valueOf(reportId("R-1002"))),
                shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.toggle_map).performClick();

        // Each colour click toggles that colour off. Without red two rows remain, and without
        // green too only the yellow R-1002 is left.
        activity.findViewById(R.id.filter_red_bg).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        activity.findViewById(R.id.filter_green_bg).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("R-1002 Slow data", text(list.getAdapter().getView(0, null, list), R.id.report_type));

        activity.findViewById(R.id.filter_text_bg).performClick();
        // The dialog's order of types is not assumed. The loop scans for the entry whose code is
        // 1.
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        Adapter typesAdapter = shadowOf(types).getAdapter();
        int noCoverage = 0;
        while (!"1".equals(((Incidence) typesAdapter.getItem(noCoverage)).getCode())) {
            noCoverage++;
        }
        shadowOf(types).clickOnItem(noCoverage);
        waitFor(() -> "No coverage".equals(text(activity, R.id.filter_text)));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("R-1001 No coverage", text(list.getAdapter().getView(0, null, list), R.id.report_type));

        // a long press asks first: No keeps the report, Yes deletes it at the stand-in and here
        int lisboa = reportId("R-1001");
        // The long press only raises a prompt, so No must leave all four reports on the server.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, reports().length());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After Yes the list is empty, the server no longer knows R-1001 and its local row is
        // gone.
        waitFor(() -> activity.findViewById(R.id.no_results).getVisibility() == View.VISIBLE);
        assertEquals(-1, reportId("R-1001"));
        assertEquals(0, count(db().getReportById(lisboa)));
    }

    /** Data and comments (read, SetRead), the pin dragged twice, the refresh of a push. */
    @Test
    @Config(shadows = ShadowPlaces.class)
    public void reportDetails() throws Exception {
        logIn(ADVANCED_NUMBER);
        // the operator answers R-0987 in the same minute as R-1002
        report("R-0987").getJSONArray("comments").put(new JSONObject().put("id", 98).put("text", "Checked.")
                .put("own", false).put("timestamp", "2024-03-12 10:15:00").put("read", false));
        new JsonManager().getUserReports(app);
        int porto = reportId("R-1002");
        db().updateReportLocation(porto, null, 41.1579, -8.6291); // as sent where no city was known
        ActivityDetails details = openDetails(porto, false);
        assertEquals("R-1002 Slow data", text(details, R.id.report_type));
        assertEquals(R.drawable.state_cell_yellow, background(details.findViewById(R.id.icon_container)));
        ListView comments = (ListView) details.findViewById(R.id.list);
        // The operator's comment is index 1 in the server array. Opening the details must set its
        // read flag there.
        JSONObject operatorComment = report(porto).getJSONArray("comments").getJSONObject(1);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2
                && operatorComment.getBoolean("read"));
        assertEquals("A technician has been sent to the site.",
                text(comments.getAdapter().getView(0, null, comments), R.id.comments_text));
        assertEquals(1, count(db().getCommentById(98))); // marking R-1002's comments old left it alone

        // the geocoder knows nothing where the pin is dropped first, then it is Gaia
        details.findViewById(R.id.toggle_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = (MapView) details.findViewById(R.id.mapview);
        // The first drag lands where ShadowPlaces knows no place, so the server is sent Unknown
        // location.
        dragPin(map, 40, 30);
        waitFor(() -> "Unknown location".equals(report(porto).getString("location")));
        setReachable(false); // a place update that can't reach the server says so
        dragPin(map, 0, 10);
        // The failed update shows as a dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        setReachable(true);
        ShadowPlaces.sAtPoint.add(ShadowPlaces.place("Vila Nova de Gaia", 41.12, -8.61));
        // Dragging 60 pixels down moves the pin south, so the new latitude falls below the
        // original, which is checked below.
        dragPin(map, 0, 60);
        // The local row must hold the same latitude as the server, with the country appended to
        // the place name.
        waitFor(() -> stored(porto).equals("Vila Nova de Gaia, Portugal " + report(porto).getDouble("lat")));
        assertEquals("Vila Nova de Gaia, Portugal", report(porto).getString("location"));
        assertTrue(report(porto).getDouble("lat") < 41.1579);

        // Insert location: a place searched on the map; only the place changes here
        details.findViewById(R.id.location_button).performClick();
        ActivitySearchInMap search = Robolectric.buildActivity(ActivitySearchInMap.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        // Clearing ShadowPlaces drops Gaia, so only Braga answers both the name search and the
        // point lookup.
        ShadowPlaces.clear();
        ShadowPlaces.sByName.put("Braga", ShadowPlaces.place("Braga", 41.5454, -8.4265));
        ShadowPlaces.sAtPoint.add(ShadowPlaces.place("Braga", 41.5454, -8.4265));
        EditText place = (EditText) search.findViewById(R.id.edittext);
        place.setText("Braga");
        // An ENTER key event submits the search. A result adds an overlay to the search map, which
        // the wait watches for.
        place.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> !((MapView) search.findViewById(R.id.mapview)).getOverlays().isEmpty());
        setReachable(false); // Insert location that can't reach the server says so and stays
        search.findViewById(R.id.insert_location_button).performClick();
        // Only an exact AlertDialog counts here. The screen stays open, so the next press can
        // retry.
        waitFor(() -> ShadowDialog.getLatestDialog().getClass() == AlertDialog.class);
        setReachable(true);
        search.findViewById(R.id.insert_location_button).performClick();
        // peek leaves the started intent in place for the details screen built from it below.
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        // Locally the place and latitude are now Braga's.
        assertEquals("Braga, Portugal 41.5454", stored(porto));
        ActivityDetails moved = Robolectric.buildActivity(ActivityDetails.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals("R-1002 Slow data", text(moved, R.id.report_type));

        // the operator answers on R-1001 and the push opens its details
        int lisboa = reportId("R-1001");
        String now = TimeUtils.getActualTimestamp();
        // The changed stamp and comment 99 exist only on the server, so the count can only read 2
        // once the pushed details screen fetches the report again.
        report(lisboa).put("changed", now).getJSONArray("comments").put(new JSONObject().put("id", 99)
                .put("text", "Fixed yesterday.").put("own", false).put("timestamp", now).put("read", false));
        ActivityDetails pushed = openDetails(lisboa, true);
        waitFor(() -> "2".equals(text(pushed, R.id.report_balloon_text)));
    }

    /** The locale's types; a type opens the list of that type only, even when empty. */
    @Test
    public void reportTypes() throws Exception {
        // A basic user gets the operator-neutral colour and no yellow filter, unlike the advanced
        // user.
        logIn(BASIC_NUMBER);
        // pt-PT makes the type names and the empty-list text Portuguese.
        ApplicationCelreport.setLocale("pt-PT");
        ActivityReportsTypeList types = Robolectric.buildActivity(ActivityReportsTypeList.class).setup()
                .get();
        ListView typeList = types.getListView();
        waitFor(() -> typeList.getAdapter() != null);
        assertEquals(12, typeList.getAdapter().getCount());
        assertEquals("Sinal fraco",
                text(typeList.getAdapter().getView(2, null, typeList), android.R.id.text1));

        // Position 2 is Weak signal. The started list receives its code, 2, and its display name
        // as the filter.
        typeList.performItemClick(null, 2, 0);
        Intent weakSignal = shadowOf(types).getNextStartedActivity();
        assertEquals(2, weakSignal.getIntExtra("code", 0));
        assertEquals("Sinal fraco", weakSignal.getStringExtra("filter"));
        ActivityReportsList reports = Robolectric.buildActivity(ActivityReportsList.class, weakSignal).setup()
                .get();
        ListView list = (ListView) reports.findViewById(R.id.list);
        // The red filter is selected in this type-filtered list too.
        waitFor(() -> "Sinal fraco".equals(text(reports, R.id.filter_text))
                && reports.findViewById(R.id.filter_red_bg).isSelected());
        assertEquals(1, list.getAdapter().getCount());
        assertRow(list, 0, "Sinal fraco", R.drawable.state_cell_operator_neutral, "0");
        assertEquals(View.GONE, reports.findViewById(R.id.filter_yellow_bg).getVisibility());

        // Position 1 is a type without reports, so its list shows the no-results view with the
        // empty text.
        typeList.performItemClick(null, 1, 0);
        ActivityReportsList none = Robolectric.buildActivity(ActivityReportsList.class,
                shadowOf(types).getNextStartedActivity()).setup().get();
        waitFor(() -> "Sem rede".equals(text(none, R.id.filter_text)));
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_results).getVisibility());
        assertEquals("Ainda não tem reportes.", text(none, R.id.no_reports_text));
    }

    private ActivityDetails openDetails(int reportId, boolean fromPush) {
        // The report is addressed by its content URI. fromPush adds the same notification extra
        // that a push's intent carries.
        Intent intent = new Intent(app, ActivityDetails.class)
                .setData(ReportContract.Reports.buildReportUri(String.valueOf(reportId)));
        if (fromPush) {
            intent.putExtra("notification", true);
        }
        return Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
    }

    private void send(ActivityWriteComment write, String comment) throws Exception {
        ((EditText) write.findViewById(R.id.edittext_write_comment)).setText(comment);
        write.findViewById(R.id.button_comment).performClick();
        // The write screen finishes once the comment is handled, whether it was sent or kept.
        waitFor(write::isFinishing);
    }

    /** The host's network: unreachable means the stand-in's address answers nothing. */
    private void setReachable(boolean reachable) throws IOException {
        // setOnline runs first and the URL is restored on every call, so passing true undoes an
        // earlier false.
        setOnline(reachable);
        ConstantsNetwork.WEBSERVICE_URL = webService.getUrl();
        if (!reachable) {
            // Binding port 0 on loopback picks a free port. Closing it at once leaves nothing
            // listening, so requests to that URL are refused.
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            ConstantsNetwork.WEBSERVICE_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/ws";
            closed.close();
        }
    }

    private void dragPin(MapView map, int dx, int dy) {
        // Draws the map once into an off-screen bitmap before reading the pin's pixel position.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toPixels(((ItemizedOverlay<?>) map.getOverlays().get(0)).getItem(0)
                .getPoint(), null);
        // The drag starts one pixel above the pin's projected point and ends dx, dy pixels from
        // there. A positive dy moves it down.
        gesture(map, p.x, p.y - 1, p.x + dx, p.y - 1 + dy);
    }

    /** Down at the first point, move to the second and up there. */
    private static void gesture(View view, int x0, int y0, int x1, int y1) {
        // All three events share one down time and event time.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void assertRow(ListView list, int position, String type, int colour, String comments) {
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(type, text(row, R.id.report_type));
        assertEquals(colour, background(row.findViewById(R.id.icon_container)));
        assertEquals(comments, text(row, R.id.report_balloon_text));
    }

    private static int background(View view) {
        // getCreatedFromResId gives the drawable resource the background came from, so colours
        // compare as resource ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static DatabaseManager db() {
        return ApplicationCelreport.getDatabaseManager();
    }

    /** The report's location and latitude in the local database. */
    private static String stored(int reportId) {
        Cursor row = db().getReportById(reportId);
        // moveToFirst is unchecked, so the report must exist locally.
        row.moveToFirst();
        // Location and latitude are joined by a space, for example "Braga, Portugal 41.5454".
        String value = row.getString(row.getColumnIndex("location")) + " "
                + row.getDouble(row.getColumnIndex("lat"));
        row.close();
        return value;
    }

    private static int count(Cursor cursor) {
        // Closes the cursor after counting, so callers can pass a query straight in.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The advanced user's reports at the stand-in. */
    private JSONArray reports() throws Exception {
        return webService.getUser(ADVANCED_NUMBER).getJSONArray("reports");
    }

    /** The stand-in's report with this id or customer id, or null. */
    private JSONObject report(Object id) throws Exception {
        for (int i = 0; i < reports().length(); i++) {
            JSONObject report = reports().getJSONObject(i);
            // An int argument is boxed to Integer and so matches only the numeric id. A String
            // matches only idPerCustomer, since an Integer never equals a String.
            if (id.equals(report.getInt("id")) || id.equals(report.optString("idPerCustomer"))) {
                return report;
            }
        }
        return null;
    }

    private int reportId(String idPerCustomer) throws Exception {
        JSONObject report = report(idPerCustomer);
        // -1 marks a report the server no longer has, as after a delete.
        return report == null ? -1 : report.getInt("id");
    }

    private JSONObject lastComment(int reportId) throws Exception {
        JSONArray comments = report(reportId).getJSONArray("comments");
        // Returns the comment added last. An empty array makes getJSONObject(-1) throw.
        return comments.getJSONObject(comments.length() - 1);
    }
}
