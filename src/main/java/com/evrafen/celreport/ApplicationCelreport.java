/*
 * Holds process-wide state. A static DatabaseManager is opened in onCreate, and the static locale
 * and GPS-prompt flag live here too. Instance values for the token, permissions, incidences,
 * resources and last location are read and set through the getters. Signal strength is sampled in
 * a cycle: startUpdatingSignalStrength posts a runnable that subscribes to signal changes, and the
 * first reading unsubscribes and reposts the runnable 30 seconds later. stopUpdatingSignalStrength
 * cancels both the subscription and any pending runnable.
 */
package com.evrafen.celreport;

import android.app.Application;
import android.location.Location;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.pojos.Incidence;
import com.evrafen.celreport.pojos.Resource;
import com.testflightapp.lib.TestFlight;

import java.util.LinkedList;
import java.util.List;

public class ApplicationCelreport extends Application {

	private static DatabaseManager mDatabaseManager;
	private static String mLocale = ConstantsApplication.RESOURCES_DEFAULT_LANGUAGE;
	private String mToken;
	private String mPermissions;
	private List<Incidence> mIncidences = new LinkedList<Incidence>();
	private List<Resource> mResources = new LinkedList<Resource>();
	private static boolean mAskedGpsConnected = false;
	private Location mLastLocation;
	private TelephonyManager mTelephonyManager;
	/**
	 * Stays 0 until the first reading arrives. After that it holds dBm, or 99 when the GSM reading
	 * was unknown.
	 */
	private int mSignalStrength = 0;
	private Handler mHandler = new Handler();

	private Runnable mSignalListenerRunnable = new Runnable() {

		public void run() {
			mTelephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	};

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {

			Log.d("ApplicationCelreport", "Updating signal");

			if (signalStrength.isGsm()) {
				// 99 is the platform's value for an unknown GSM reading and is stored unchanged.
				// Other values are ASU converted to dBm; for example, 20 gives 20*2-113 = -73.
				if (signalStrength.getGsmSignalStrength() != 99) {
					mSignalStrength = signalStrength.getGsmSignalStrength() * 2 - 113;
				} else {
					mSignalStrength = signalStrength.getGsmSignalStrength();
				}
			} else {
				// The CDMA reading is already in dBm, so it is stored as it is.
				mSignalStrength = signalStrength.getCdmaDbm();
			}
			// Listening stops after a single reading and resumes 30 seconds later, so the value
			// changes at most once per cycle.
			mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
			mHandler.postDelayed(mSignalListenerRunnable, 30000L);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
		mDatabaseManager = new DatabaseManager(this).open();
		mAskedGpsConnected = false;

		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	}

	public int getSignalStrength() {
		return mSignalStrength;
	}

	public void startUpdatingSignalStrength() {
		// Posting runs the subscription through mHandler rather than inline on the caller's stack.
		mHandler.post(mSignalListenerRunnable);
	}

	public void stopUpdatingSignalStrength() {
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		// Both steps are needed. Stopping the listener alone would let a pending runnable
		// subscribe again, and removing the runnable alone would leave an active listener.
		mHandler.removeCallbacks(mSignalListenerRunnable);
	}

	public static void setLocale(String locale) {
		mLocale = locale;
	}

	@Override
	public void onTerminate() {

		super.onTerminate();
		// The platform does not call onTerminate on real devices, so this close normally does not
		// run there.
		mDatabaseManager.close();
	}

	public static DatabaseManager getDatabaseManager() {
		return mDatabaseManager;
	}

	public List<Incidence> getIncidencesList() {
		return mIncidences;
	}

	public List<Resource> getResourcesList() {
		return mResources;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	public String getPermissions() {
		return mPermissions;
	}

	public void setPermissions(String permissions) {
		this.mPermissions = permissions;
	}

	public static String getLocale() {
		return mLocale;
	}

	public static boolean isAskedGpsConnected() {
		return mAskedGpsConnected;
	}

	public static void setAskedGpsConnected(boolean asked) {
		ApplicationCelreport.mAskedGpsConnected = asked;
	}

	public Location getLastLocation() {
		return mLastLocation;
	}

	public void setLastLocation(Location location) {
		this.mLastLocation = location;
	}
}
