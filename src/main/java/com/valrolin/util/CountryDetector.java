/*
 * Finds a country code once and caches it in a static field for later calls. It tries the SIM
 * country first, then reverse-geocodes the last known coarse location, then falls back to the
 * configuration locale's country, and uses "US" only when the locale is null. getLastKnownLocation
 * picks the best enabled low-power provider and returns null when neither location permission is
 * granted.
 */
package com.valrolin.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Locale;

/**
 * Handles location and geocoding
 *
 */
public class CountryDetector {
	private static String countryCode;

	/**
	 * Gets country code
	 */
	public static final String getCountryCode(Context context) {
		if (countryCode == null) {
			Locale locale = context.getResources().getConfiguration().locale;
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// A SIM country such as "de" becomes "DE"; an empty result fails the length check
				// below, so the next source is tried.
				countryCode = telephonyManager.getSimCountryIso().toUpperCase();
			} catch (Exception e) {
			}
			
			if (countryCode == null || countryCode.length() < 2) { // Reverse geocoding
				try {
					Location location = getLastKnownLocation(context, Criteria.ACCURACY_COARSE);
					if (location != null) {
						Geocoder gcd = new Geocoder(context, locale);
						// Up to five addresses are requested, but only the first one's country
						// code is used.
						List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
						if (addresses.size() > 0) {
							countryCode = addresses.get(0).getCountryCode();
							addresses.clear();
							addresses = null;
						}
					}
				} catch (Exception ex) {
				}
			}
			
			if (countryCode == null || countryCode.length() < 2) {
				countryCode = (locale != null && locale.getCountry() != null ? locale.getCountry() : "US");
			}

		}
		return countryCode;
	}

	/**
	 * Checking the permissions first returns null rather than calling the location manager without
	 * them; getBestProvider with true only considers enabled providers.
	 */
	public static final Location getLastKnownLocation(Context context, int accuracy) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria mCriteria = new Criteria();
		mCriteria.setAccuracy(accuracy);
		mCriteria.setAltitudeRequired(false);
		mCriteria.setBearingRequired(false);
		mCriteria.setCostAllowed(true);
		mCriteria.setPowerRequirement(Criteria.POWER_LOW);
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		return locationManager.getLastKnownLocation(locationManager.getBestProvider(mCriteria, true));
	}
}
