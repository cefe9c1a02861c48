// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served: something a MapView draws over its map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas _canvas, MapView _mapView, boolean _shadow) {
	}
}
