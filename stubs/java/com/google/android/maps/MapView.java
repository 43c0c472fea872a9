// Stand-in for the Google Maps v1 add-on library (com.google.android.maps), written for this
// project from the app's calls; it is not the original library.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// A map view: a centre, a zoom level and a list of overlays. This stand-in shows no map tiles
// and ignores touches.
public class MapView extends View {

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);

	// The API key is only needed by the real map service, so it is not kept.
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	// Draws the overlays in their order; there are no tiles under them.
	@Override
	protected void onDraw(Canvas canvas) {
		// Each overlay is drawn once with shadow false; the library first draws all of them with
		// shadow true.
		for (Overlay overlay : mOverlays)
			overlay.draw(canvas, this, false);
	}

	// This stand-in has no zoom controls to show or hide.
	public void setBuiltInZoomControls(boolean on) {
	}
}
