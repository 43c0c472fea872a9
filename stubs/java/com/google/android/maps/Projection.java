// Stand-in for the Google Maps v1 add-on library (com.google.android.maps), written for this
// project from the app's calls; it is not the original library.
package com.google.android.maps;

import android.graphics.Point;

// Turns view pixels into positions and back. The world is a Web-Mercator square of 256 * 2^zoom pixels;
// the view's centre pixel shows the map's centre.
public class Projection {

	/**
	 * The library's Projection is an interface got from MapView; here it is a class bound to one
	 * view.
	 */
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public GeoPoint fromPixels(int x, int y) {
		double world = 256.0 * Math.pow(2, mMapView.mZoom);

		// the centre's world pixel, then the touch point's
		double[] c = worldPixel(mMapView.mCenter, world);
		double px = c[0] + x - mMapView.getWidth() / 2.0;
		double py = c[1] + y - mMapView.getHeight() / 2.0;

		double outLon = px / world * 360.0 - 180.0;
		double outLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * py / world))));
		return new GeoPoint((int) (outLat * 1E6), (int) (outLon * 1E6));
	}

	public Point toPixels(GeoPoint in, Point out) {
		double world = 256.0 * Math.pow(2, mMapView.mZoom);
		double[] c = worldPixel(mMapView.mCenter, world), p = worldPixel(in, world);
		if (out == null)
			out = new Point();
		out.set((int) Math.round(p[0] - c[0] + mMapView.getWidth() / 2.0), (int) Math.round(p[1] - c[1] + mMapView.getHeight() / 2.0));
		return out;
	}

	// A position's pixel in the whole world's square
	private static double[] worldPixel(GeoPoint point, double world) {
		double lat = Math.toRadians(point.getLatitudeE6() / 1E6);
		return new double[] { (point.getLongitudeE6() / 1E6 + 180.0) / 360.0 * world,
				(1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * world };
	}
}
