/*
 * Drives the notifications screens through Robolectric and checks both the JSON held by webService
 * and the local notifications provider. Each test logs in and seeds the local rows with
 * JsonManager.getNotifications, then builds activities. It polls with waitFor because the lists
 * and syncs complete later than the calls that start them. Deleting and Clear only queue a
 * SyncService intent, so runSyncService runs it by hand before the server or the list can change.
 * New server data is planted by editing the array that notifications() returns, before a refresh.
 */
package com.evrafen.celreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrafen.celreport.c2dm.ReceiverC2DM;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.providers.ReportContract;
import com.evrafen.celreport.service.SyncService;
import com.evrafen.celreport.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.vodafone.netreport.R;

/**
 * The notifications list with its filters, the notification detail and the pushes.
 */
public class NotificationsTest extends AppTestBase {

    /** Opened from a push the list refreshes; filters narrow it; long press and Clear delete. */
    @Test
    public void notificationsList() throws Exception {
        logIn(ADVANCED_NUMBER);
        new JsonManager().getNotifications(app); // as the main screen does: 3 local rows
        // Row 50 is on the server only and carries the latest timestamp, so once the push-opened
        // list refreshes it heads the list.
        notifications().put(new JSONObject().put("id", 50).put("type", 2).put("text", "Push news")
                .put("timestamp", "2024-03-11 08:00:00").put("read", false));
        // The notification extra marks the screen as opened from a push, which makes it fetch from
        // the server rather than show only the three seeded rows.
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class,
                new Intent(app, NotificationsActivity.class).putExtra("notification", true)).setup().get();
        final ListFragment list = fragment(activity);
        waitForList(list, "[Push, @operator:, Planned, Thank]");
        // recreated from its saved state, the screen shows the list again
        waitForList(fragment(Robolectric.buildActivity(NotificationsActivity.class).setup().recreate().get()),
                "[Push, @operator:, Planned, Thank]");
        // back while the refresh from a push still waits for the server: it ends without the screen
        View progress;
        // While this block holds webService's monitor the refresh is left pending. The second
        // screen is built, backed out of and destroyed entirely inside it.
        synchronized (webService) {
            ActivityController<NotificationsActivity> left = Robolectric.buildActivity(NotificationsActivity.class,
                    new Intent(app, NotificationsActivity.class).putExtra("notification", true)).setup();
            // The progress view is kept before the activity is destroyed, so the wait below can
            // still see what the finishing refresh does to it.
            progress = fragment(left.get()).getView().findViewById(R.id.progress);
            left.get().onBackPressed();
            left.pause().stop().destroy();
        }
        // Runs after the monitor is released. It passes once the refresh completes and sets the
        // detached screen's progress view to GONE.
        waitFor(() -> progress.getVisibility() == View.GONE);

        View root = list.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.notification_filters).getVisibility());
        CheckBox twitter = (CheckBox) root.findViewById(R.id.notification_twitter);
        CheckBox backOffice = (CheckBox) root.findViewById(R.id.notification_bo);
        // Checking twitter shows only twitter rows. The pushed row, sent with type 2, is listed
        // among them.
        twitter.performClick();
        waitForList(list, "[Push, @operator:]");
        // Checking back office unchecks twitter, as the next assertion shows, so the filters are
        // exclusive.
        backOffice.performClick();
        waitForList(list, "[Planned, Thank]");
        assertFalse(twitter.isChecked());
        // Unchecking the only checked filter brings every row back.
        backOffice.performClick();
        waitForList(list, "[Push, @operator:, Planned, Thank]");

        ListView listView = list.getListView();
        // Position 0 is row 50, so the detail intent must carry notification 50's URI.
        listView.performItemClick(null, 0, listView.getItemIdAtPosition(0));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(ReportContract.Notifications.buildNotificationUri("50"), detail.getData());

        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0,
                listView.getItemIdAtPosition(0));
        // Confirming does not delete anything itself. It queues a DELETE_NOTIFICATION intent for
        // SyncService, and idling the main looper lets that start request be recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent deleteOne = shadowOf(app).getNextStartedService();
        assertEquals("com.evrafen.celreport.DELETE_NOTIFICATION", deleteOne.getAction());
        String token = app.getToken();
        app.setToken("expired"); // the server refuses the session: nothing is deleted
        // The same intent is run twice, so a refused first attempt must leave both the four server
        // rows and the four local rows for the retry.
        runSyncService(deleteOne);
        assertEquals(4, notifications().length());
        assertEquals(4, count(null));
        app.setToken(token);
        // With the real token restored, the retry removes row 50 at the server, and the list drops
        // the Push row.
        runSyncService(deleteOne);
        assertEquals(3, notifications().length());
        waitForList(list, "[@operator:, Planned, Thank]");

        // Clear goes through SyncService too. Nothing changes until the queued intent runs, after
        // which the server array and the list are both empty.
        root.findViewById(R.id.header_clear_notifications).performClick();
        runSyncService(shadowOf(app).getNextStartedService());
        assertEquals(0, notifications().length());
        waitForList(list, "[]");
    }

    /** Each detail shows its text and date, is marked read and SetRead reaches the server. */
    @Test
    public void notificationDetail() throws Exception {
        logIn(ADVANCED_NUMBER);
        new JsonManager().getNotifications(app);
        // Index 0 of the server array is the back-office notice and index 1 the twitter one, as
        // the texts checked below show.
        final int backOfficeId = notifications().getJSONObject(0).getInt("id");
        final int twitterId = notifications().getJSONObject(1).getInt("id");
        // Id 999 has no row, so its detail screen opens with empty text instead of failing.
        NotificationDetail missing = openDetail(999); // deleted meanwhile: shows nothing
        NotificationDetail backOffice = openDetail(backOfficeId);
        NotificationDetail twitter = openDetail(twitterId);
        // Opening a detail marks it read. The wait needs the server flags and also the local rows
        // at read = 1 with dirty = 0, so it covers the local state settling after SetRead, not
        // just the server's.
        waitFor(() -> notifications().getJSONObject(0).getBoolean("read")
                && notifications().getJSONObject(1).getBoolean("read")
                && count("read = 1 AND dirty = 0 AND _id IN (" + backOfficeId + "," + twitterId + ")") == 2);

        assertEquals("Planned maintenance in Lisboa on Sunday from 02:00 to 04:00.",
                text(backOffice, R.id.comments_text));
        // The server timestamp is shown as day/month/year hour:minute, without seconds.
        assertEquals("09/03/2024 12:00", text(backOffice, R.id.date_info));
        assertEquals("@operator: 4G coverage now reaches the whole Algarve coast.",
                text(twitter, R.id.comments_text));
        assertEquals("10/03/2024 09:20", text(twitter, R.id.date_info));
        assertEquals("", text(missing, R.id.comments_text));
    }

    /** The time filters of More: "week" leaves out reports and notifications older than a week. */
    @Test
    public void timeFiltersOfTheReportsAndNotificationsLists() throws Exception {
        logIn(ADVANCED_NUMBER);
        // Restamping one notification and one report with the current time makes them the only
        // entries younger than a week. The rest keep their older fixture times.
        String now = TimeUtils.getActualTimestamp();
        notifications().getJSONObject(0).put("timestamp", now);
        webService.getUser(ADVANCED_NUMBER).getJSONArray("reports").getJSONObject(1).put("timestamp", now);
        new JsonManager().getNotifications(app);
        new JsonManager().getUserReports(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // commit writes synchronously, so the screens built next read the new filter values.
        prefs.edit().putString("reports_time_filter", "week").putString("not_time_filter", "week").commit();
        waitForReports(1);
        // openList builds a new activity each call, so the list reflects the preference just
        // written.
        waitForList(openList(), "[Planned]");
        prefs.edit().putString("reports_time_filter", "ALL").putString("not_time_filter", "ALL").commit();
        waitForReports(3);
        // Under ALL the restamped Planned notice is now the newest, so it leads the list.
        waitForList(openList(), "[Planned, @operator:, Thank]");
    }

    /** REGISTRATION sends the token; RECEIVE posts a notification opening the list or a report. */
    @Test
    public void push() throws Exception {
        logIn(ADVANCED_NUMBER);
        // A REGISTRATION broadcast with registration_id makes the app send that id to the server,
        // which stores it as the user's notificationToken.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "reg-1"));
        waitFor(() -> "reg-1".equals(webService.getUser(ADVANCED_NUMBER).optString("notificationToken")));
        // A registration error must keep the last good token rather than clear it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("error", "SERVICE_NOT_AVAILABLE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reg-1", ReceiverC2DM.mNotificationToken);

        // A message without reportId posts a notification whose intent opens the notifications
        // list, flagged as coming from a push.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "bo")
                .putExtra("collapse_key", "k").putExtra("message", "Maintenance tonight"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = postedIntent("Maintenance tonight");
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("notification", false));

        String reportId = webService.getUser(ADVANCED_NUMBER).getJSONArray("reports").getJSONObject(0)
                .getString("id");
        // With reportId, the same kind of message opens that report's details instead.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "bo")
                .putExtra("collapse_key", "k").putExtra("message", "New comment")
                .putExtra("reportId", reportId));
        shadowOf(Looper.getMainLooper()).idle();
        open = postedIntent("New comment");
        assertEquals(ActivityDetails.class.getName(), open.getComponent().getClassName());
        assertEquals(ReportContract.Reports.buildReportUri(reportId), open.getData());
        assertTrue(open.getBooleanExtra("notification", false));
    }

    private JSONArray notifications() throws Exception {
        return webService.getUser(ADVANCED_NUMBER).getJSONArray("notifications");
    }

    private ListFragment openList() {
        return fragment(Robolectric.buildActivity(NotificationsActivity.class).setup().get());
    }

    /**
     * The list fragment sits at android.R.id.content, so it is looked up there rather than by a
     * layout id.
     */
    private static ListFragment fragment(NotificationsActivity activity) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens the reports list and waits until it shows this many reports. */
    private void waitForReports(int count) throws Exception {
        ActivityReportsList reports = Robolectric.buildActivity(ActivityReportsList.class).setup().get();
        ListView list = (ListView) reports.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    /** Plays the host: runs the service the app asked for. */
    private void runSyncService(Intent intent) {
        // Fails if the app queued anything but SyncService. handleIntent then does the work on the
        // test thread, so its effects are visible on return.
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent();
    }

    /** Waits until the list shows these items, as the first word of each text. */
    private void waitForList(final ListFragment list, final String firstWords) throws Exception {
        waitFor(() -> {
            ListAdapter adapter = list.getListAdapter();
            List<String> words = new ArrayList<String>();
            // getView with a null convert view inflates a new row for each position. The first
            // space-separated word of its description is what identifies the row.
            for (int i = 0; i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, list.getListView());
                words.add(text(item, R.id.notification_description).split(" ")[0]);
            }
            // List.toString yields the bracketed, comma-separated form that callers pass, and "[]"
            // for an empty adapter.
            return words.toString().equals(firstWords);
        });
    }

    private NotificationDetail openDetail(int id) {
        return Robolectric.buildActivity(NotificationDetail.class, new Intent(app, NotificationDetail.class)
                .setData(ReportContract.Notifications.buildNotificationUri(String.valueOf(id)))).setup().get();
    }

    /**
     * A null selection counts every local notification row.
     */
    private int count(String selection) {
        Cursor cursor = app.getContentResolver().query(ReportContract.Notifications.CONTENT_URI, null,
                selection, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private Intent postedIntent(String text) {
        // Reads notification id 0, which every push here posts under, so a later push replaces the
        // earlier one. The ticker text proves which message it is, and the saved intent is what
        // tapping it would start.
        Notification notification = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(text, notification.tickerText.toString());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
