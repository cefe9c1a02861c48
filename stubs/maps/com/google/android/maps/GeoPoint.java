// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served: a point in microdegrees.
package com.google.android.maps;

public class GeoPoint {
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int _latitudeE6, int _longitudeE6) {
		mLatitudeE6 = _latitudeE6;
		mLongitudeE6 = _longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	@Override
	public boolean equals(Object _other) {
		if (!(_other instanceof GeoPoint))
			return false;
		GeoPoint other = (GeoPoint) _other;
		return mLatitudeE6 == other.mLatitudeE6 && mLongitudeE6 == other.mLongitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * mLatitudeE6 + mLongitudeE6;
	}

	@Override
	public String toString() {
		return mLatitudeE6 + "," + mLongitudeE6;
	}
}
