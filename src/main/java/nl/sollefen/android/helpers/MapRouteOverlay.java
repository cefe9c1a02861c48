package nl.sollefen.android.helpers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * One leg of a route: the segment between two points, drawn in the given colour.
 */
public class MapRouteOverlay extends Overlay {

	private GeoPoint mFrom;
	private GeoPoint mTo;
	private int mColor;

	/**
	 * GoogleRoute passes mode 2, a leg of the route; the mode does not change the drawing.
	 */
	public MapRouteOverlay(GeoPoint _from, GeoPoint _to, int _mode, int _color) {
		mFrom = _from;
		mTo = _to;
		mColor = _color;
	}

	@Override
	public void draw(Canvas _canvas, MapView _mapView, boolean _shadow) {
		Projection projection = _mapView.getProjection();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(mColor);
		paint.setStrokeWidth(4);
		Point from = projection.toPixels(mFrom, null);
		Point to = projection.toPixels(mTo, null);
		_canvas.drawLine(from.x, from.y, to.x, to.y, paint);
	}
}
