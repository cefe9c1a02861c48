/*
 * Keeps two coordinate pairs and, on request, applies the haversine formula on a sphere of mean
 * Earth radius.
 */
package nl.sollefen.android.util;

/**
 * Great-circle distance between two coordinates in degrees, in whole metres.
 */
public class DistanceCalculator {

	private static final double EARTH_RADIUS_METERS = 6371000;

	private double mLat1;
	private double mLong1;
	private double mLat2;
	private double mLong2;

	public DistanceCalculator(double _lat1, double _long1, double _lat2, double _long2) {
		mLat1 = _lat1;
		mLong1 = _long1;
		mLat2 = _lat2;
		mLong2 = _long2;
	}

	public int getDistanceInMeters() {
		double dLat = Math.toRadians(mLat2 - mLat1);
		double dLong = Math.toRadians(mLong2 - mLong1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(mLat1)) * Math.cos(Math.toRadians(mLat2))
				* Math.sin(dLong / 2) * Math.sin(dLong / 2);
		// atan2 of sqrt(a) and sqrt(1 - a) gives half the central angle. For example, points one
		// degree of latitude apart on one meridian come out at round(6371000 × π / 180) = 111195
		// metres.
		return (int) Math.round(EARTH_RADIUS_METERS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}
}
