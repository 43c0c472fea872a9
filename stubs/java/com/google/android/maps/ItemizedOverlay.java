// Stand-in for the Google Maps v1 add-on library (com.google.android.maps), written for this
// project from the app's calls; it is not the original library.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

// An overlay of items that the subclass supplies through size() and createItem(int);
// populate() reads them in.
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	// Sets the marker's bounds so that its bottom centre sits on the item's point.
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			mItems.add(createItem(i));
		}
	}

	// Draws the marker at each item that populate() last read in, not at what size() says now.
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : mItems) {
			Point p = mapView.getProjection().toPixels(item.mPoint, null);
			canvas.save();
			canvas.translate(p.x, p.y);
			// Always the default marker, with no shadow pass.
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	// Called when the item at index is tapped; true means the tap was handled.
	protected boolean onTap(int index) {
		// Nothing here calls it, as taps are not hit-tested; the library calls it for a tapped
		// marker.
		return false;
	}
}
