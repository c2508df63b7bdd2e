/*
 * Covers the More preference screen and the screens it opens, using helpers that work the
 * preferences as a user would. click finds a key's row in a screen's root adapter and taps it;
 * pick then chooses an entry in the list dialog; edit types into an EditText preference's dialog.
 * open and target reduce each tap to the intent it started. Several checks read data fetched from
 * the server first, such as the language list, the profile, the usage counters and the about text.
 */
package com.evrafen.celreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.network.JsonManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pt.vodafone.netreport.R;

/**
 * The More screen and the screens it opens: profile, usage, about, help / safety / privacy and
 * the tour.
 */
public class MoreScreensTest extends AppTestBase {

    /**
     * Also runs after each test, so the pt-PT that two tests set does not reach the next test
     * class.
     */
    @Before
    @After
    public void englishLocale() {
        // The locale is a static of the application class, so it outlives a test.
        ApplicationCelreport.setLocale("en-US");
    }

    @Test
    public void moreSetsFiltersLanguageAndOpensEachEntry() throws Exception {
        logIn(ADVANCED_NUMBER);
        // The main screen is opened and waited on first; its resume work supplies the language
        // list that the More screen offers further down.
        ActivityController<ActivityCelreport> main = Robolectric.buildActivity(ActivityCelreport.class).setup();
        View progress = main.get().findViewById(R.id.progress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).setup();
        MoreActivity more = controller.get();
        PreferenceScreen root = more.getPreferenceScreen();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // report_settings is a nested screen, so it is opened before its list preference can be
        // picked.
        click(root, "report_settings");
        // Entry 2 of the filter stores "100", and entry 1 of the map type stores "hybrid" with the
        // shown entry "Hybrid".
        pick((PreferenceScreen) more.findPreference("report_settings"), "reports_number_filter", 2);
        pick(root, "maps_settings", 1);
        assertEquals("100", prefs.getString("reports_number_filter", null));
        assertEquals("hybrid", prefs.getString("maps_settings", null));
        assertEquals("Hybrid", ((ListPreference) more.findPreference("maps_settings")).getEntry());

        assertEquals("Profile", more.findPreference("profile").getTitle());
        // target reduces each started intent to its simple class name plus any content_type, so
        // the three HtmlActivity entries can be told apart.
        assertEquals("UserProfileActivity", target(open(more, root, "profile")));
        assertEquals("ActivityAbout", target(open(more, root, "about")));
        assertEquals("TourActivity", target(open(more, root, "tour")));
        assertEquals("UsageStatsActivity", target(open(more, root, "usage")));
        assertEquals("HtmlActivity help", target(open(more, root, "help")));
        assertEquals("HtmlActivity safety_conditions", target(open(more, root, "terms")));
        assertEquals("HtmlActivity privacy_policy", target(open(more, root, "privacy")));
        assertEquals("market://details?id=pt.vodafone.netreport", open(more, root, "rate_us").getDataString());
        assertEquals("android.settings.SETTINGS", open(more, root, "system_settings").getAction());

        click(root, "tell_friend");
        PreferenceScreen friend = (PreferenceScreen) more.findPreference("tell_friend");
        Intent sms = open(more, friend, "by_sms");
        assertEquals("sms:", sms.getDataString());
        assertEquals("Report network problems to your operator with this app. Try it!",
                sms.getStringExtra("sms_body"));
        Intent email = open(more, friend, "by_email");
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("I use this app to report network problems to my operator. Try it too!",
                email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // Português is the second language of the list GetUpdates gave.
        pick(root, "language", 1);
        assertEquals("pt-PT", ApplicationCelreport.getLocale());
        assertEquals("pt-PT", prefs.getString("language", null));
        // A full stop and restart cycle makes the screen rebuild its titles and texts in the new
        // locale.
        controller.pause().stop().restart().start().resume();
        assertEquals("Perfil", more.findPreference("profile").getTitle());
        assertEquals("Reporte problemas de rede ao seu operador com esta aplicação. Experimente!",
                open(more, friend, "by_sms").getStringExtra("sms_body"));

        // back on the main screen, the tiles rebuilt on resume follow the language
        main.pause().resume();
        waitFor(() -> progress.getVisibility() == View.GONE);
        View firstTile = main.get().findViewById(ConstantsApplication.INCIDENCES_ID[0]);
        assertEquals("Sem rede", ((TextView) firstTile.findViewById(R.id.reportName)).getText().toString());
    }

    @Test
    public void profileShowsTheServersProfileAndSendsEdits() throws Exception {
        logIn(ADVANCED_NUMBER);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        final EditTextPreference firstName = (EditTextPreference) profile.findPreference("first_name");
        // The profile arrives from the server after the screen is created, so the test polls until
        // the first name is filled in.
        waitFor(() -> "Ana".equals(firstName.getText()));
        assertEquals("Exemplo Lda", profile.findPreference("company").getSummary());
        ListPreference title = (ListPreference) profile.findPreference("user_title");
        assertEquals("Dr.", title.getSummary());
        // Only the English titles of the stand-in's list.
        assertEquals(4, title.getEntries().length);

        // Each confirmed edit sends the profile. The test waits on the email, the later of the two
        // edits, before reading the first name and the unchanged last name.
        edit(profile.getPreferenceScreen(), "first_name", "Joana");
        edit(profile.getPreferenceScreen(), "email", "joana@mail.example");
        final JSONObject stored = webService.getUser(ADVANCED_NUMBER).getJSONObject("profile");
        waitFor(() -> "joana@mail.example".equals(stored.getString("email")));
        assertEquals("Joana", stored.getString("firstName"));
        assertEquals("Silva", stored.getString("lastName"));
        // After the edit, the summary shows the new text.
        assertEquals("Joana", firstName.getSummary());
    }

    @Test
    public void usageShowsTwoRowsForBasicAndNineForAdvanced() throws Exception {
        logIn(BASIC_NUMBER);
        // The real token is kept so it can be restored after the stale session is tried.
        String token = app.getToken();
        // A stale session: the server's error leaves the counters never stored (-1).
        app.setToken("stale");
        // A basic number gets two rows, and both keep -1 when the request fails.
        assertEquals("Reports sent=-1, Notifications received=-1, ", usage());
        app.setToken(token);
        assertEquals("Reports sent=2, Notifications received=2, ", usage());

        logIn(ADVANCED_NUMBER);
        // An advanced number gets nine rows, including the comment counters.
        assertEquals("Reports sent=3, Notifications received=3, Reports open=1, Reports closed=1, "
                + "Reports in progress=1, Comments sent=1, Comments received=3, "
                + "Reports without comments=0, Reports with comments=3, ", usage());
    }

    @Test
    public void aboutAndHtmlShowTheirTexts() throws Exception {
        // The updates are fetched directly so that About has its text before it is built.
        new JsonManager().getUpdates(app);
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        String aboutText = ((TextView) about.findViewById(R.id.text_about)).getText().toString();
        // The assertion message prints the whole text if the prefix doesn't match.
        assertTrue(aboutText, aboutText.startsWith("netreport 1.0\n\nReport network problems to your operator"));

        // html removes the line breaks, so each page's title runs straight into its first
        // sentence.
        assertTrue(html("help").startsWith("HelpPick the problem you have"));
        assertTrue(html("safety_conditions").startsWith("SafetyDo not use the app while driving."));
        assertTrue(html("privacy_policy").startsWith("PrivacyYour reports are used only"));

        Intent unknown = new Intent(app, HtmlActivity.class).putExtra("content_type", "faq");
        // A content_type the screen doesn't handle makes it finish as soon as it is created.
        assertTrue(Robolectric.buildActivity(HtmlActivity.class, unknown).setup().get().isFinishing());
    }

    @Test
    public void tourLoadsTheLocalesUrlOrToastsOffline() throws Exception {
        logIn(ADVANCED_NUMBER);
        // The loaded URL changes with the locale and with the advanced or basic number.
        assertEquals("https://tour.example/en-US/vip", tourUrl());

        logIn(BASIC_NUMBER);
        ApplicationCelreport.setLocale("pt-PT");
        assertEquals("https://tour.example/pt-PT/novip", tourUrl());

        setOnline(false);
        assertNull(tourUrl());
        // Offline, nothing is loaded and a toast is shown in Portuguese, since the locale is still
        // pt-PT.
        assertEquals("Sem ligação à Internet.", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the preference with the key in the screen's list, as the user does. */
    private void click(PreferenceScreen screen, String key) {
        // Positions in the root adapter are the list rows a user sees, so onItemClick with a
        // position acts like tapping that row; idling then lets any dialog or started screen
        // appear.
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key that is missing from the screen's rows fails the test instead of passing silently.
        fail("no preference " + key);
    }

    /** Taps the list preference and the entry at the index in its dialog. */
    private void pick(PreferenceScreen screen, String key, int index) {
        click(screen, key);
        // The latest alert dialog is the list preference's dialog that the tap just showed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the edit text preference, types the text and presses OK. */
    private void edit(PreferenceScreen screen, String key, String text) {
        click(screen, key);
        EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
        // The text goes into the dialog's own EditText, and OK makes the preference store it and
        // notify its listener.
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent open(MoreActivity more, PreferenceScreen screen, String key) {
        click(screen, key);
        // The intent the tap started; if the tap starts nothing, this is null and target would
        // throw.
        return shadowOf(more).getNextStartedActivity();
    }

    /** The opened screen's simple class name and its content_type, if any. */
    private static String target(Intent intent) {
        String name = intent.getComponent().getClassName();
        String type = intent.getStringExtra("content_type");
        // For example, HtmlActivity with content_type "help" gives "HtmlActivity help", and a
        // screen without the extra gives its bare name.
        return name.substring(name.lastIndexOf('.') + 1) + (type == null ? "" : " " + type);
    }

    /** The usage screen's rows as "name=value, " once GetUsageStats has answered. */
    private String usage() throws Exception {
        final UsageStatsActivity activity = Robolectric.buildActivity(UsageStatsActivity.class).setup().get();
        // The list adapter is set only after the usage request has answered.
        waitFor(() -> activity.getListAdapter() != null);
        Cursor cursor = ((SimpleCursorAdapter) activity.getListAdapter()).getCursor();
        StringBuilder rows = new StringBuilder();
        // Moving to -1 puts the cursor before the first row, so the first moveToNext reads row 0.
        // Column 1 holds the row's name and column 2 its count.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            rows.append(cursor.getString(1)).append('=').append(cursor.getInt(2)).append(", ");
        }
        return rows.toString();
    }

    /** The text the screen shows for the content type, without its line breaks. */
    private String html(String contentType) {
        Intent intent = new Intent(app, HtmlActivity.class).putExtra("content_type", contentType);
        HtmlActivity activity = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        // Line breaks are removed so that titles and body join into one string to compare.
        return ((TextView) activity.findViewById(R.id.container)).getText().toString().replace("\n", "");
    }

    private String tourUrl() {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        // Returns null when the web view loaded nothing, as it does offline.
        return shadowOf((WebView) tour.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
