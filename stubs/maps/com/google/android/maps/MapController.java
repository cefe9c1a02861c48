// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served: moves and zooms a MapView at once.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView _mapView) {
		mMapView = _mapView;
	}

	public void animateTo(GeoPoint _point) {
		mMapView.mCenter = _point;
		mMapView.invalidate();
	}

	public void zoomToSpan(int _latSpanE6, int _lonSpanE6) {
		mMapView.mLatSpanE6 = Math.max(_latSpanE6, 1);
		mMapView.mLonSpanE6 = Math.max(_lonSpanE6, 1);
		mMapView.invalidate();
	}
}
