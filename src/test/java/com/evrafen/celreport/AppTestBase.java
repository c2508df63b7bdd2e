/*
 * Shared setup for Robolectric tests that talk to an in-process web service. Before each test it
 * starts the service, points the app's static service URL at it, and fakes a ready GSM SIM on LTE
 * with an active mobile network; after each test it stops the service. Subclasses call logIn to
 * reach a validated session, setOnline to switch connectivity, and waitFor to drive main-looper
 * callbacks of background work.
 */
package com.evrafen.celreport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.evrafen.celreport.constants.ConstantsNetwork;
import com.evrafen.celreport.network.JsonManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.WebServiceStandIn;

/**
 * The host's part for the tests: the web service stand-in in process, a ready SIM of operator
 * 26801 on an LTE network, and a connected mobile data network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** A number the stand-in's data gives advanced permissions. */
    protected static final String ADVANCED_NUMBER = "912345678";

    /** A number the stand-in's data gives basic permissions. */
    protected static final String BASIC_NUMBER = "911111111";

    protected WebServiceStandIn webService;
    protected ApplicationCelreport app;

    @Before
    public void startHost() throws Exception {
        webService = WebServiceStandIn.start();
        // WEBSERVICE_URL is static and some tests change it, so it is reset here before any
        // request is made; the service must already be running for its URL to exist.
        ConstantsNetwork.WEBSERVICE_URL = webService.getUrl();
        app = (ApplicationCelreport) RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("26801");
        shadowOf(telephony).setNetworkOperator("26801");
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        setOnline(true);
    }

    @After
    public void stopHost() {
        webService.stop();
    }

    protected void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) app
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // NetworkUtils treats a null active network as offline, so setOnline(false) makes both
        // isOnline and isWifiConnected return false.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Registers and validates the number as the app does, after the first GetUpdates. */
    protected void logIn(String number) throws Exception {
        JsonManager jsonManager = new JsonManager();
        jsonManager.getUpdates(app);
        jsonManager.userRegistration(app, number);
        // The validation code is read back from the service for this number, so registration has
        // to run first.
        jsonManager.userValidation(app, number, webService.getCode(number));
        // commit writes synchronously, so the number and the logged-in flag are stored by the time
        // logIn returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mobile_number", number)
                .putBoolean("logged_in", true).commit();
    }

    /** Runs the main looper while background tasks work, until the condition holds (10 s at most). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs every task queued on the paused main looper, such as results posted back
            // by background work, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is tested only after the condition, so a condition that becomes true on
            // the last pass still succeeds. The 20 ms sleep gives background threads time to
            // progress between passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
