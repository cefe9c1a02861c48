// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served: turns points into screen pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint _in, Point _out);
}
