/*
 * Keeps one shared helper that asks both the GPS and network providers for location updates and
 * stores each fix in the application object through setLastLocation. requestLocationUpdates must
 * run before unregisterListeners, because it is what sets the context and the location manager.
 * The stored location is first seeded from the last known fix, then replaced by the first live
 * fix, after which the listener unregisters itself.
 */
package com.evrafen.celreport;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class LocationManagerApp {

	private LocationManager mLocationManager;
	private Context mContext;
	private static LocationManagerApp sInstance;
	
	/**
	 * The same listener is registered for both providers, so removing it after the first fix from
	 * either one stops updates from both.
	 */
	private LocationListener mLocationListener = new LocationListener() {

			public void onLocationChanged(Location location) {
				((ApplicationCelreport) mContext.getApplicationContext()).setLastLocation(location);
				mLocationManager.removeUpdates(mLocationListener);
			}
			
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		
			public void onProviderEnabled(String provider) {}
		
			public void onProviderDisabled(String provider) {}
	};

	public static LocationManagerApp getInstance(){
		if(sInstance == null){
			sInstance = new LocationManagerApp();
		}
		return sInstance;
	}

	public void requestLocationUpdates(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,	mLocationListener);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,	mLocationListener);
		
		Location lastLocationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location lastLocationNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		// Prefers the GPS fix; when it is null the network fix is stored instead, and that one may
		// also be null.
		if(lastLocationGPS != null){
			((ApplicationCelreport) mContext.getApplicationContext()).setLastLocation(lastLocationGPS);
		} else {
			((ApplicationCelreport) mContext.getApplicationContext()).setLastLocation(lastLocationNetwork);
		}
		
	}
	

	public void unregisterListeners() {
		Log.i("TAG", "listener unregistered");
		mLocationManager.removeUpdates(mLocationListener);
		
	}
	
	/**
	 * Asks the Geocoder for at most one address; any failure, including an empty result list, is
	 * caught and yields null.
	 */
	public static String getCityName(Context context, Location location){
		String cityName = null;
		try {
			Geocoder gcd = new Geocoder(context);
			List<Address> addresses = gcd
					.getFromLocation(location.getLatitude(), location.getLongitude(),
							1);
			cityName = addresses.get(0).getLocality();

		} catch (Exception e) {
			Log.d("TAG", "No cytiName avaiable");
		}
		return cityName;
	}
}
