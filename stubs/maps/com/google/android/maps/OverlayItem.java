// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served: a marked point with a title and snippet.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint mPoint;

	public OverlayItem(GeoPoint _point, String _title, String _snippet) {
		mPoint = _point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
