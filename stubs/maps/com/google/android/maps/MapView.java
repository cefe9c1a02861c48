// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served: no map tiles, a plain
// background on which the overlays are drawn with a linear projection around the controller's centre and span.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mLatSpanE6 = 10000;
	int mLonSpanE6 = 10000;

	public MapView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		setBackgroundColor(Color.rgb(232, 240, 224));
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public void setBuiltInZoomControls(boolean _on) {
		// no zoom controls are drawn by this stand-in
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint _in, Point _out) {
				Point out = _out != null ? _out : new Point();
				out.x = getWidth() / 2 + (int) ((long) (_in.getLongitudeE6() - mCenter.getLongitudeE6()) * getWidth() / mLonSpanE6);
				out.y = getHeight() / 2 - (int) ((long) (_in.getLatitudeE6() - mCenter.getLatitudeE6()) * getHeight() / mLatSpanE6);
				return out;
			}
		};
	}

	@Override
	protected void onDraw(Canvas _canvas) {
		super.onDraw(_canvas);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(_canvas, this, false);
		}
	}
}
