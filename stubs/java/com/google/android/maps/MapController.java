// Stand-in for the Google Maps v1 add-on library (com.google.android.maps), written for this
// project from the app's calls; it is not the original library.
package com.google.android.maps;

// Moves the centre and sets the zoom of one MapView.
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setZoom(int zoomLevel) {
		// Unclamped; the library limits zoom to its valid range.
		mMapView.mZoom = zoomLevel;
		mMapView.invalidate();
	}

	// Makes point the map's centre (at once; there is no animation).
	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}
}
