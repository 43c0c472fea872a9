// Stand-in for the Google Maps v1 add-on library (com.google.android.maps), written for this
// project from the app's calls; it is not the original library.
package com.google.android.maps;

import android.graphics.Canvas;

// Something kept in a MapView's overlay list.
public abstract class Overlay {

	// Draws this overlay when the map draws; an overlay that shows nothing keeps this.
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
