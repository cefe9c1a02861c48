// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not served: draws the default marker at each item's point.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;

	public ItemizedOverlay(Drawable _defaultMarker) {
		mDefaultMarker = _defaultMarker;
		mDefaultMarker.setBounds(-mDefaultMarker.getIntrinsicWidth() / 2, -mDefaultMarker.getIntrinsicHeight(),
				mDefaultMarker.getIntrinsicWidth() / 2, 0);
	}

	protected abstract Item createItem(int _index);

	public abstract int size();

	protected final void populate() {
	}

	@Override
	public void draw(Canvas _canvas, MapView _mapView, boolean _shadow) {
		Point point = new Point();
		for (int i = 0; i < size(); i++) {
			_mapView.getProjection().toPixels(createItem(i).getPoint(), point);
			_canvas.save();
			_canvas.translate(point.x, point.y);
			mDefaultMarker.draw(_canvas);
			_canvas.restore();
		}
	}
}
