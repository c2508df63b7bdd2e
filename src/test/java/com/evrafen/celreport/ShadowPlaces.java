/*
 * Static lookup tables that answer every shadowed Geocoder at once: whatever is put in sByName or
 * sAtPoint stays, across geocoders and calls, until clear() empties both, and place() builds the
 * addresses that go in them.
 */
package com.evrafen.celreport;

import android.location.Address;
import android.location.Geocoder;

import com.evrafen.celreport.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's geocoder for every Geocoder the app makes: a name finds the place given for it, any
 * point gives the addresses in sAtPoint, or null when there are none (as the host may answer).
 * Offline, a point's lookup fails. (Robolectric's ShadowGeocoder keeps its answers per
 * instance and doesn't answer getFromLocationName(String, int); the app makes its own.)
 */
@Implements(Geocoder.class)
public class ShadowPlaces {
    static final Map<String, Address> sByName = new HashMap<String, Address>();
    /**
     * Given back whole for any coordinates; neither the point nor maxResults narrows it.
     */
    static final List<Address> sAtPoint = new ArrayList<Address>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException {
        if (!NetworkUtils.isOnline(RuntimeEnvironment.getApplication())) {
            throw new IOException("no network");
        }
        // Returns a copy, so a caller that changes the list leaves sAtPoint unchanged.
        return sAtPoint.isEmpty() ? null : new ArrayList<Address>(sAtPoint);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        // Exact, case-sensitive match on the whole name; an unknown name gives an empty list,
        // never null, unlike a point with nothing set.
        if (sByName.containsKey(locationName)) {
            found.add(sByName.get(locationName));
        }
        return found;
    }

    static void clear() {
        sByName.clear();
        sAtPoint.clear();
    }

    static Address place(String city, double latitude, double longitude) {
        // Every place built here has the US locale and the country Portugal, whatever the city.
        Address address = new Address(Locale.US);
        address.setLocality(city);
        address.setCountryName("Portugal");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }
}
