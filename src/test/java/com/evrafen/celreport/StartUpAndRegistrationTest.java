package com.evrafen.celreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import com.evrafen.celreport.constants.ConstantsNetwork;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.network.JsonManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import pt.vodafone.netreport.R;

/**
 * Start-up, registration and validation, through their screens; and the rules of
 * the start-up routing and of the registration number range.
 */
public class StartUpAndRegistrationTest extends AppTestBase {

    /** A number the stand-in does not know yet. */
    private static final String NEW_NUMBER = "913333333";

    @Test
    @Config(qualifiers = "nl-rNL")
    public void startUpFillsCatalogueAndPicksLocale() throws Exception {
        // Set to another language first, so the final check that the locale is nl-NL shows that
        // start-up took it from the nl-rNL configuration.
        ApplicationCelreport.setLocale("en-US");
        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        assertEquals(ActivityRegister.class.getName(), waitForStartedActivity());

        DatabaseManager db = ApplicationCelreport.getDatabaseManager();
        Cursor tiles = db.getIncidencesByLang("nl-NL", "D");
        assertEquals(8, tiles.getCount());
        tiles.close();
        assertEquals("Geen internetverbinding.", db.getResourcesByLang("nl-NL", "ALR_offline"));
        SharedPreferences prefs = prefs();
        // With a count of 3 the key langList.3 exists, so the list indices run from 1; tour links
        // are keyed as tour_, then the language code, then the name.
        assertEquals(3, prefs.getInt("langListCount", 0));
        assertEquals("nl-NL", prefs.getString("langList.3.code", null));
        assertEquals(11, prefs.getInt("userTitlesCount", 0));
        assertEquals("com.example.account", prefs.getString("android", null));
        assertEquals("https://tour.example/nl-NL/vip", prefs.getString("tour_nl-NL_vip", null));
        assertEquals("nl-NL", ApplicationCelreport.getLocale());

        // The server's error: shown, and a user not logged in goes no further.
        ConstantsNetwork.WEBSERVICE_URL = webService.getUrl() + "/Nothing?";
        // A second splash, still not logged in; waitForErrorDialog skips any progress dialog and
        // waits for the error itself.
        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        assertEquals("The session is not valid.", waitForErrorDialog());
        // waitForStartedActivity above already took the registration intent off the queue, so null
        // here means this second splash started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Offline the splash goes straight on; a logged-in user goes to the main screen even on an error. */
    @Test
    public void startUpRoutesOfflineAndLoggedInUsers() throws Exception {
        // Offline, the splash starts registration during setup itself, so there is no waiting, and
        // the server timestamp key is never written.
        setOnline(false);
        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        assertEquals(ActivityRegister.class.getName(), shadowOf(app).getNextStartedActivity().getComponent()
                .getClassName());
        assertFalse(prefs().contains("server_timestamp_get_updates"));

        setOnline(true);
        // commit() writes at once, so the splash built next already sees logged_in as true.
        prefs().edit().putBoolean("logged_in", true).commit();
        ConstantsNetwork.WEBSERVICE_URL = webService.getUrl() + "/Nothing?";
        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        assertEquals(ActivityCelreport.class.getName(), waitForStartedActivity());
    }

    @Test
    public void registrationSendsNumberAndOpensValidation() throws Exception {
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        EditText phone = (EditText) register.findViewById(R.id.edittext_phone_number);
        Button submit = (Button) register.findViewById(R.id.button_submit);
        // The field starts with the SIM country's dial prefix, +351 here.
        assertEquals("+351", phone.getText().toString());
        phone.setText("+391"); // a prefix digit changed: the prefix comes back
        assertEquals("+351", phone.getText().toString());
        // Ten digits after +351 are one too many, so submit stays off; the nine of NEW_NUMBER
        // enable it (see assertRange).
        phone.setText("+351" + NEW_NUMBER + "0");
        assertFalse(submit.isEnabled());
        phone.setText("+351" + NEW_NUMBER);
        assertTrue(submit.isEnabled());

        // Submit first asks in a dialog that names the number; only its positive button sends the
        // registration.
        submit.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains(NEW_NUMBER));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ActivityValidation.class.getName(), waitForStartedActivity());
        assertNotNull(webService.getCode(NEW_NUMBER));
        assertEquals(NEW_NUMBER, prefs().getString("mobile_number", null));
    }

    /** Min and max digits per SIM country (Portugal, the Netherlands), and an unknown country. */
    @Test
    public void registrationNumberRangeFollowsSimCountry() {
        // 26801 (Portugal) and 20408 (the Netherlands) both take exactly nine digits after their
        // prefix.
        assertRange("26801", "+351");
        assertRange("20408", "+31");

        // An operator of a country the app does not handle: the phone field shows the wrong-SIM
        // text in place of a prefix, and submit stays off.
        telephony().setSimOperator("310260");
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        assertEquals(register.getString(R.string.resource_err_wrong_sim_card),
                ((EditText) register.findViewById(R.id.edittext_phone_number)).getText().toString());
        assertFalse(register.findViewById(R.id.button_submit).isEnabled());
    }

    @Test
    public void validationLogsInWithSharedCode() throws Exception {
        ActivityValidation validation = startValidation(ADVANCED_NUMBER);
        EditText code = (EditText) validation.findViewById(R.id.edittext_validate_code);
        Button submit = (Button) validation.findViewById(R.id.button_submit);
        // Three digits are too few to enable submit.
        code.setText("123");
        assertFalse(submit.isEnabled());

        String sms = webService.getCode(ADVANCED_NUMBER);
        app.sendBroadcast(new Intent(ActivityValidation.INTENT_ACTION_SHARE_CODE).putExtra(
                ActivityValidation.INTENT_EXTRA_CODE, sms));
        // Broadcast receivers run on the main looper, so it is idled before the field is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sms, code.getText().toString());
        assertTrue(submit.isEnabled());

        submit.performClick();
        assertEquals(ActivityCelreport.class.getName(), waitForStartedActivity());
        String token = webService.getUser(ADVANCED_NUMBER).getString("token");
        assertEquals(token, app.getToken());
        assertEquals(token, prefs().getString("last_token", null));
        assertEquals("advanced", prefs().getString("last_permissions", null));
        assertTrue(prefs().getBoolean("logged_in", false));
    }

    @Test
    public void validationShowsServerErrorForWrongCode() throws Exception {
        ActivityValidation validation = startValidation(NEW_NUMBER);
        // Only the first digit is changed below (1 becomes 2, anything else becomes 1), so the
        // code keeps its length but is wrong; for example, 4821 becomes 1821.
        String sms = webService.getCode(NEW_NUMBER);
        ((EditText) validation.findViewById(R.id.edittext_validate_code)).setText(sms.charAt(0) == '1'
                ? "2" + sms.substring(1) : "1" + sms.substring(1));
        validation.findViewById(R.id.button_submit).performClick();
        assertEquals("The validation code is not valid.", waitForErrorDialog());
        assertFalse(prefs().getBoolean("logged_in", false));
        // Nothing was started, so the user stays on validation.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Registers the number at the stand-in as ActivityRegister does, then opens validation. */
    private ActivityValidation startValidation(String number) throws Exception {
        new JsonManager().userRegistration(app, number);
        // Stored the way the register screen stores it (see
        // registrationSendsNumberAndOpensValidation), before the screen is built.
        prefs().edit().putString("mobile_number", number).commit();
        return Robolectric.buildActivity(ActivityValidation.class).setup().get();
    }

    /**
     * Checks the bounds by digit count after the prefix: eight digits (91234567) keep submit off,
     * nine enable it and ten disable it again. The prefix is the assertion message, so a failure
     * names the country.
     */
    private void assertRange(String simOperator, String prefix) {
        telephony().setSimOperator(simOperator);
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        EditText phone = (EditText) register.findViewById(R.id.edittext_phone_number);
        Button submit = (Button) register.findViewById(R.id.button_submit);
        assertEquals(prefix, phone.getText().toString());
        phone.setText(prefix + "91234567");
        assertFalse(prefix, submit.isEnabled());
        phone.setText(prefix + "912345678");
        assertTrue(prefix, submit.isEnabled());
        phone.setText(prefix + "9123456789");
        assertFalse(prefix, submit.isEnabled());
    }

    private String waitForStartedActivity() throws Exception {
        // peek leaves the intent queued, so the get below can still return it, taking it off the
        // queue.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private String waitForErrorDialog() throws Exception {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so without this check a showing progress dialog
            // would be taken for the error.
            return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private SharedPreferences prefs() {
        // The same preferences the app writes to; app comes from AppTestBase.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ShadowTelephonyManager telephony() {
        // Setting this shadow's SIM operator before ActivityRegister is built decides its prefix
        // and number range.
        return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }
}
