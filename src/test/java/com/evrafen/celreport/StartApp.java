package com.evrafen.celreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.WebServiceStandIn;

/**
 * Starts the app, hosted by Robolectric: the web service stand-in on a free loopback port, a phone
 * with a ready SIM of the operator that the system property netreport.operator names (default
 * 26801) and a connected network, then the splash screen. Follows the screens it starts and prints
 * each one with its visible texts. Not one of the tests; run it by name:
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** How long a screen may take to start the next one (its tasks call the stand-in). */
    private static final long SETTLE_MILLIS = 5000;

    /**
     * The last dialog already printed; Robolectric keeps returning it from getLatestAlertDialog on
     * later screens until another dialog is shown.
     */
    private AlertDialog mLastDialog;

    @Test
    public void start() throws Exception {
        WebServiceStandIn webService = WebServiceStandIn.start();
        // Every later call the app makes to the web service goes to this URL, so it is set before
        // the splash screen is built.
        ConstantsNetwork.WEBSERVICE_URL = webService.getUrl();
        try {
            Context context = RuntimeEnvironment.getApplication();
            String operator = System.getProperty("netreport.operator", "26801");
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
            shadowOf(telephony).setSimOperator(operator);
            shadowOf(telephony).setNetworkOperator(operator);
            // Country from the operator's MCC prefix: 268 gives pt and 204 gives nl, and any other
            // operator gets an empty ISO; the default 26801 gives pt.
            shadowOf(telephony).setSimCountryIso(operator.startsWith("268") ? "pt" : operator.startsWith("204") ? "nl" : "");
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                    TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
            System.out.println("Web service stand-in at " + webService.getUrl() + ", SIM operator " + operator);

            Activity activity = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
            // At most six screens, so screens that keep starting each other still end the run; a
            // screen that starts nothing within SETTLE_MILLIS also ends it.
            for (int step = 0; activity != null && step < 6; step++) {
                Intent next = settle(activity);
                print(activity);
                // Cleared first, so an intent without a component, such as an implicit one, ends
                // the loop as well.
                activity = null;
                if (next != null && next.getComponent() != null) {
                    // asSubclass throws ClassCastException when the named class is not an
                    // Activity, which fails the run.
                    Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    // The intent is passed on, so the new screen gets the extras its predecessor
                    // put in it.
                    activity = Robolectric.buildActivity(screen, next).setup().get();
                }
            }
        } finally {
            webService.stop();
        }
    }

    /**
     * Runs the main looper while the screen's background tasks finish, until it starts another
     * screen or the time is up.
     */
    private Intent settle(Activity activity) throws InterruptedException {
        // Wall-clock deadline: idle() only runs what is already queued, and work on other threads
        // needs the sleeps between rounds to post its results.
        long end = System.currentTimeMillis() + SETTLE_MILLIS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity also takes the intent off the shadow's queue, so each start
            // is seen once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Printed only when it is new and still showing; for example, a dialog from the splash
        // screen is not printed again under the next screen.
        if (dialog != null && dialog != mLastDialog && dialog.isShowing()) {
            mLastDialog = dialog;
            System.out.println("   dialog: " + shadowOf(dialog).getMessage());
        }
    }

    private void printTexts(View view) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // EditText and Button are TextViews too; an empty field prints its hint instead.
            CharSequence text = TextUtils.isEmpty(textView.getText()) ? textView.getHint() : textView.getText();
            if (!TextUtils.isEmpty(text)) {
                System.out.println("   " + text);
            }
        }
        // Depth-first in child index order, so texts come out in the order of the view tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
