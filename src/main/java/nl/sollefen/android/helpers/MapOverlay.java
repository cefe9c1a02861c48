/*
 * Keeps its OverlayItems in a list that ItemizedOverlay reads through size() and
 * createItem(index).
 */
package nl.sollefen.android.helpers;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Draws a marker at each of its items.
 */
public class MapOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public MapOverlay(Drawable _defaultMarker) {
		super(_defaultMarker);
	}

	public void addOverlay(OverlayItem _overlayItem) {
		mOverlays.add(_overlayItem);
		// populate() has to follow each add so that the base class reads size() and createItem
		// again and draws the new marker.
		populate();
	}

	@Override
	protected OverlayItem createItem(int _index) {
		return mOverlays.get(_index);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
