/*
 * Drives the main screen and the report screens through Robolectric. Each test logs a number in
 * through the base class, opens ActivityCelreport, and waits until its progress view is gone. It
 * then taps views and checks two things: the intents the screens start, and the reports that
 * webService stored for that number. ShadowPlaces answers place lookups from static lists that the
 * tests fill before searching, and the locale is fixed to en-US so the asserted texts match.
 */
package com.evrafen.celreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pt.vodafone.netreport.R;

/**
 * The main screen, a report sent with a recent fix, a report without one (no
 * location or a place picked on the map) and the app tile.
 */
@Config(shadows = ShadowPlaces.class)
public class MainScreenAndReportTest extends AppTestBase {

    /** A number the stand-in doesn't know yet: registers fresh, without reports. */
    private static final String NEW_NUMBER = "933333333";

    /**
     * Tile ids in screen order: index 7 is the "others" tile that opens a drawer and index 8 is
     * the tile tagged "L". The loop in the first test pairs them with nine titles, so a longer
     * array would overrun that titles array.
     */
    private static final int[] TILES = ConstantsApplication.INCIDENCES_ID;

    /**
     * Runs before every test because ShadowPlaces and the locale are statics that would otherwise
     * carry one test's places and language into the next.
     */
    @Before
    public void englishAndNoPlaces() {
        ApplicationCelreport.setLocale("en-US");
        ShadowPlaces.clear();
    }

    @Test
    public void mainScreenShowsTilesDrawerBadgeAndSendsUnknownNumberToRegistration() throws Exception {
        logIn(ADVANCED_NUMBER);
        // The GPS provider is turned off before the screen opens, so the screen raises its prompt
        // while it is created.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityCelreport main = openMainScreen();

        assertEquals("GPS is off. Turn it on for a precise location?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The badge can only be read once openMainScreen has waited for the resume work that
        // fetches notifications.
        assertEquals("2", ((TextView) main.findViewById(R.id.header_notifications)).getText().toString());
        String[] titles = { "No coverage", "Weak signal", "Dropped call", "Call failed", "Slow data",
                "No data", "Poor voice", "Others", "My account" };
        for (int i = 0; i < TILES.length; i++) {
            View tile = main.findViewById(TILES[i]);
            assertEquals(View.VISIBLE, tile.getVisibility());
            assertEquals(titles[i], ((TextView) tile.findViewById(R.id.reportName)).getText().toString());
        }
        // Only the ninth tile is checked for a tag, and the value is asserted as it stands.
        assertEquals("L", main.findViewById(TILES[8]).getTag());

        // Tapping "others" shows the sliding drawer instead of starting a report; its list has
        // three rows, and the row at position 2 reads Roaming.
        main.findViewById(TILES[7]).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sliding).getVisibility());
        ListView others = (ListView) main.findViewById(R.id.listview);
        assertEquals(3, others.getAdapter().getCount());
        assertEquals("Roaming", ((TextView) otherItem(main, 2).findViewById(R.id.other_incidences_description))
                .getText().toString());

        // RoboMenu lets the test fill and select the options menu directly, without inflating an
        // action bar.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("More", menu.getItem(0).getTitle().toString());
        main.onOptionsItemSelected(menu.getItem(0));
        assertEquals(MoreActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A logged-in number the server doesn't know: ERR_024; the GPS prompt is not shown again.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Overwriting the stored number switches the session to a number the server lacks without
        // another logIn; GPS is still off from above.
        prefs.edit().putString("mobile_number", NEW_NUMBER).commit();
        ActivityCelreport unknown = openMainScreen();
        // Two dialogs in all: the first screen's GPS prompt and this error, so the second screen
        // showed no prompt of its own.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The user does not exist. Please register again.",
                shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's work is posted to the main looper, so it is idled before the preferences
        // are read; the assertion message prints any entries left behind.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getAll().toString(), prefs.getAll().isEmpty());
        assertEquals(ActivityRegister.class.getName(),
                shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());
        // The screen finishes, so going back from registration cannot return to a session with no
        // user.
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void sendsATileAndAnOthersItemWithTheRecentFixCityAndCell() throws Exception {
        // NEW_NUMBER starts without reports, so index 0 and index 1 of its report list are exactly
        // this test's two sends.
        logIn(NEW_NUMBER);
        // The entry at this point is what turns the location into the "Lisboa" text sent with each
        // report.
        ShadowPlaces.sAtPoint.add(ShadowPlaces.place("Lisboa", 38.7223, -9.1393));
        ActivityCelreport main = openMainScreen();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.7223);
        fix.setLongitude(-9.1393);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        // Wall time and elapsed time are both set to now, so the location counts as recent; the
        // next test uses one twenty minutes old.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
        // Idling delivers the simulated location to the screen's listener before any tile is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(TILES[0]).performClick();
        Intent first = send(main);
        // The "others" tile only opens the drawer: Send waits for an item.
        main.findViewById(TILES[7]).performClick();
        assertFalse(main.findViewById(R.id.button_send_report).isEnabled());
        // Only a drawer row selects a report; the row at position 1 sends code "11", while tile 0
        // sent "1".
        otherItem(main, 1).performClick();
        Intent second = send(main);

        JSONArray reports = webService.getUser(NEW_NUMBER).getJSONArray("reports");
        assertEquals(2, reports.length());
        String[] codes = { "1", "11" };
        Intent[] sent = { first, second };
        for (int i = 0; i < 2; i++) {
            JSONObject report = reports.getJSONObject(i);
            assertEquals(codes[i], report.getString("code"));
            assertEquals(38.7223, report.getDouble("lat"), 1e-9);
            assertEquals(-9.1393, report.getDouble("lon"), 1e-9);
            assertEquals(12.0, report.getDouble("horizontalaccuracy"), 1e-9);
            assertEquals("Lisboa", report.getString("location"));
            JSONObject networkInfo = report.getJSONObject("networkInfo");
            assertEquals("LTE", networkInfo.getString("networkType"));
            assertEquals(268, networkInfo.getJSONObject("cellLocation").getInt("mcc"));
            assertEquals(1, networkInfo.getJSONObject("cellLocation").getInt("mnc"));
            assertEquals(ActivityReportSent.class.getName(), sent[i].getComponent().getClassName());
            // The sent screen receives the id the server gave the stored report, with -1 read back
            // if the extra were absent.
            assertEquals(report.getInt("id"), sent[i].getIntExtra(ConstantsApplication.EXTRA_ID_REPORT_SENT, -1));
        }
        // The sent screen is built from the second send's own intent, so it shows the thanks text
        // for that report.
        ActivityReportSent done = Robolectric.buildActivity(ActivityReportSent.class, second).setup().get();
        assertEquals("Thank you! Your report was sent.",
                ((TextView) done.findViewById(R.id.text_report_sent)).getText().toString());
    }

    @Test
    public void withoutARecentFixSendsWithoutLocationOrWithThePlacePickedOnTheMap() throws Exception {
        logIn(NEW_NUMBER);
        Location old = new Location(LocationManager.GPS_PROVIDER);
        old.setLatitude(38.7223);
        old.setLongitude(-9.1393);
        // 20 × 60 × 1000 = 1,200,000 ms old, which is too old to be used, so Send opens
        // ActivityReportNotSent instead of sending.
        old.setTime(System.currentTimeMillis() - 20 * 60 * 1000);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, old);
        ActivityCelreport main = openMainScreen();
        // Tile 1 is Weak signal, stored as code "2" in both reports this test makes.
        main.findViewById(TILES[1]).performClick();
        Intent notSentIntent = send(main);
        assertEquals(ActivityReportNotSent.class.getName(), notSentIntent.getComponent().getClassName());

        ActivityReportNotSent notSent = Robolectric.buildActivity(ActivityReportNotSent.class, notSentIntent)
                .setup().get();
        notSent.findViewById(R.id.button_without_location).performClick();
        // Sending runs off the main thread, so the test polls until an activity has been started.
        waitFor(() -> shadowOf(notSent).peekNextStartedActivity() != null);
        assertEquals(ActivityReportSent.class.getName(),
                shadowOf(notSent).getNextStartedActivity().getComponent().getClassName());
        JSONObject withoutPlace = webService.getUser(NEW_NUMBER).getJSONArray("reports").getJSONObject(0);
        assertEquals("2", withoutPlace.getString("code"));
        // Sent without a location, the report has latitude 0 and an empty location text.
        assertEquals(0, withoutPlace.getDouble("lat"), 0);
        assertEquals("", withoutPlace.getString("location"));

        notSent.findViewById(R.id.button_insert_location).performClick();
        ActivityController<ActivitySearchInMap> searchScreen = Robolectric.buildActivity(
                ActivitySearchInMap.class, shadowOf(notSent).getNextStartedActivity()).setup();
        ActivitySearchInMap search = searchScreen.get();
        MapView map = (MapView) search.findViewById(R.id.mapview);
        // sByName answers the typed search and sAtPoint answers the reverse lookup of the found
        // point.
        ShadowPlaces.sByName.put("Porto", ShadowPlaces.place("Porto", 41.1579, -8.6291));
        ShadowPlaces.sAtPoint.add(ShadowPlaces.place("Porto", 41.1579, -8.6291));
        search(search, "Atlantis");
        // A name the lookup doesn't know adds no overlay to the map.
        assertTrue(map.getOverlays().isEmpty());
        search(search, "Porto");
        // Two overlays after Porto is found; index 0 is the ItemizedOverlay holding the pin that
        // is dragged below.
        assertEquals(2, map.getOverlays().size());

        // Drag the pin (its bounds are set when drawn) 40 px right and 30 px down.
        assertTrue(map.getWidth() > 0);
        // Drawing into a bitmap the map's size lays out the pin's marker; the width check comes
        // first because a zero-size bitmap cannot be created.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(0);
        Point pin = map.getProjection().toPixels(pins.getItem(0).getPoint(), null);
        setOnline(false); // the dropped point's lookup fails: the pin's point is still taken
        // Pressing 1 px above the point lands on the marker. The drag keeps that offset, so
        // lifting at y + 29 puts the point at y + 30, and the x moves by 40.
        touch(map, MotionEvent.ACTION_DOWN, pin.x, pin.y - 1);
        touch(map, MotionEvent.ACTION_MOVE, pin.x + 20, pin.y + 14);
        touch(map, MotionEvent.ACTION_UP, pin.x + 40, pin.y + 29);
        setOnline(true);
        // The expected point comes from the same projection, so the check does not depend on the
        // map's zoom or centre.
        GeoPoint dropped = map.getProjection().fromPixels(pin.x + 40, pin.y + 30);
        searchScreen.pause().resume(); // screen off and on: the pin's place stays

        search.findViewById(R.id.insert_location_button).performClick();
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        assertEquals(ActivityReportSent.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        JSONArray reports = webService.getUser(NEW_NUMBER).getJSONArray("reports");
        assertEquals(2, reports.length());
        JSONObject picked = reports.getJSONObject(1);
        assertEquals("2", picked.getString("code"));
        // GeoPoint holds microdegrees, so dividing by 1E6 gives the degrees the report stores.
        assertEquals(dropped.getLatitudeE6() / 1E6, picked.getDouble("lat"), 1e-9);
        assertEquals(dropped.getLongitudeE6() / 1E6, picked.getDouble("lon"), 1e-9);
        // The sent latitude differs from Porto's search point by more than 1e-5, so the dragged
        // point was sent and not the search result.
        assertNotEquals(41.1579, picked.getDouble("lat"), 1e-5);
        // Because the dropped point's lookup failed offline, the place text stays the one found by
        // the Porto search.
        assertEquals("Porto, Portugal", picked.getString("location"));

        ShadowPlaces.sAtPoint.clear(); // no address where Porto is found: its point is still sent
        search(search, "Porto");
        search.findViewById(R.id.insert_location_button).performClick();
        // This wait uses getNextStartedActivity rather than peek, so it consumes the intent; the
        // wait at the next send then sees only that send's intent.
        waitFor(() -> shadowOf(search).getNextStartedActivity() != null);
        // Index 2 is the third report, and it carries Porto's search latitude because no address
        // was found there.
        assertEquals(41.1579, webService.getUser(NEW_NUMBER).getJSONArray("reports").getJSONObject(2)
                .getDouble("lat"), 1e-9);

        app.setToken("expired"); // the server refuses the send: Report sent says so
        search.findViewById(R.id.insert_location_button).performClick();
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        // Even when the server refuses the report, the sent screen opens, with the error extra set
        // to true.
        assertTrue(shadowOf(search).getNextStartedActivity()
                .getBooleanExtra(ConstantsApplication.EXTRA_ERROR_SENDING_REPORT, false));
    }

    @Test
    public void appTileOpensTheLinkedAppElseItsWebPage() throws Exception {
        logIn(BASIC_NUMBER);
        // With activity checks on, starting an intent that nothing resolves throws, which drives
        // the tile into its web page path.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Only this browser entry resolves the web page's view intent, so that intent is the only
        // one that can start before the app exists.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://account.example/")), browser);
        ActivityCelreport main = openMainScreen();
        View appTile = main.findViewById(TILES[8]);

        // The app is not installed: its web page.
        appTile.performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://account.example/", web.getDataString());

        ComponentName linkedApp = new ComponentName("com.example.account", "com.example.account.Main");
        // Once the linked app's activity is present, the same tile starts it by component instead
        // of opening the page.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(linkedApp);
        appTile.performClick();
        assertEquals(linkedApp, shadowOf(main).getNextStartedActivity().getComponent());
        // The app tile selects no report, so Send stays disabled.
        assertFalse(main.findViewById(R.id.button_send_report).isEnabled());
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Opens the main screen and waits for its resume task (GetAuthentication, GetNotifications). */
    private ActivityCelreport openMainScreen() throws Exception {
        final ActivityCelreport main = Robolectric.buildActivity(ActivityCelreport.class).setup().get();
        // The progress view goes GONE only after the resume work has finished, so callers can read
        // badges and tiles straight away.
        waitFor(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);
        return main;
    }

    /** The row of the "others" drawer at the position, as its adapter makes it. */
    private View otherItem(ActivityCelreport main, int position) {
        ListView others = (ListView) main.findViewById(R.id.listview);
        // getView with a null convertView builds a new row from the adapter, and performClick on
        // it runs whatever listener the adapter set on that row.
        return others.getAdapter().getView(position, null, others);
    }

    /** Taps Send and returns the screen it opens once the send is over. */
    private Intent send(ActivityCelreport main) throws Exception {
        final View sendButton = main.findViewById(R.id.button_send_report);
        // Send must be enabled on entry; it becomes disabled once the send is over, and that
        // change is the signal waited on before the result screen is read.
        assertTrue(sendButton.isEnabled());
        sendButton.performClick();
        waitFor(() -> !sendButton.isEnabled());
        return shadowOf(main).getNextStartedActivity();
    }

    /** Types the place and presses Enter, then waits for the geocoder's answer. */
    private void search(ActivitySearchInMap search, String place) throws Exception {
        EditText field = (EditText) search.findViewById(R.id.edittext);
        field.setText(place);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Right after Enter, the latest dialog is the search's progress dialog, and it hides once
        // the geocoder has answered.
        final android.app.Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    private static void touch(MapView map, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and there is no meta state; recycling after
        // dispatch returns the event to the pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
    }
}
