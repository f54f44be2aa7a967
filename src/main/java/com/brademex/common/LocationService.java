/*
 * Picks a device location for ad requests from the last fixes the GPS and network providers
 * already hold, without requesting a new fix. The awareness setting decides whether no location is
 * returned, the exact one, or one rounded to a given number of decimal digits.
 */
package com.brademex.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LocationService {
    /**
     * The newer of the GPS and network providers' last known locations, null when DISABLED;
     * TRUNCATED rounds latitude and longitude to precision decimal digits.
     */
    public static Location getLastKnownLocation(Context context, int precision, BradeMex.LocationAwareness awareness) {
        if (awareness == BradeMex.LocationAwareness.DISABLED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gpsLocation = getLastKnownLocation(locationManager, LocationManager.GPS_PROVIDER);
        Location networkLocation = getLastKnownLocation(locationManager, LocationManager.NETWORK_PROVIDER);
        // With no GPS fix the network fix is used, even if it is null. With both fixes the newer
        // one by getTime wins, e.g. GPS at 1000 and network at 2000 picks network; equal times
        // keep GPS.
        Location location = gpsLocation == null
                || (networkLocation != null && networkLocation.getTime() > gpsLocation.getTime())
                ? networkLocation : gpsLocation;
        if (location != null && awareness == BradeMex.LocationAwareness.TRUNCATED) {
            // valueOf goes through the double's decimal string, so with precision 2, 37.125 rounds
            // HALF_UP to 37.13 and 37.1249 to 37.12. This changes the Location object the
            // LocationManager returned.
            location.setLatitude(BigDecimal.valueOf(location.getLatitude()).setScale(precision, RoundingMode.HALF_UP).doubleValue());
            location.setLongitude(BigDecimal.valueOf(location.getLongitude()).setScale(precision, RoundingMode.HALF_UP).doubleValue());
        }
        return location;
    }

    // A provider that is missing or not permitted is skipped.
    private static Location getLastKnownLocation(LocationManager locationManager, String provider) {
        try {
            // An unknown provider throws IllegalArgumentException, and a missing location
            // permission throws SecurityException.
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
