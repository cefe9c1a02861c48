/*
 * Shadows Geocoder so every geocoder the app builds reports itself present and answers reverse
 * lookups from the static list a test fills, while reset gives each test an empty list.
 */
package nl.sollefen.android;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's geocoder: every Geocoder the app makes answers the addresses a test gives it.
 */
@Implements(value = Geocoder.class, isInAndroidSdk = false)
public class DeviceGeocoder {
	static List<Address> sAddresses = new ArrayList<>();

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double _latitude, double _longitude, int _maxResults) {
		// Copies at most _maxResults entries, so a test that later clears or refills sAddresses
		// cannot change a list already returned.
		return new ArrayList<>(sAddresses.subList(0, Math.min(_maxResults, sAddresses.size())));
	}

	@Resetter
	public static void reset() {
		sAddresses = new ArrayList<>();
	}
}
