// Stand-in for the Google Maps v1 add-on library (com.google.android.maps), written for this
// project from the app's calls; it is not the original library.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

// Follows the device's position through LocationManager (GPS and network providers).
public class MyLocationOverlay extends Overlay {

	private final LocationManager mLocationManager;
	private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private GeoPoint mMyLocation;

	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setFix(location);
		}
	};

	/**
	 * mapView is ignored, and with no draw override nothing marks the fix, while the library draws
	 * a dot there.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void enableMyLocation() {
		// Returns nothing, unlike the library's boolean telling whether a provider was enabled.
		for (String provider : mLocationManager.getProviders(true)) {
			if (!provider.equals(LocationManager.GPS_PROVIDER) && !provider.equals(LocationManager.NETWORK_PROVIDER)) {
				continue;
			}
			Location last = mLocationManager.getLastKnownLocation(provider);
			if (last != null && mMyLocation == null) {
				setFix(last);
			}
			mLocationManager.requestLocationUpdates(provider, 1000, 0, mListener);
		}
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(mListener);
	}

	// Runs r on the first fix, or at once when there is a fix already.
	public void runOnFirstFix(Runnable r) {
		if (mMyLocation != null) {
			r.run();
		} else {
			mFirstFixRunnables.add(r);
		}
	}

	// The latest fix, or null before the first one.
	public GeoPoint getMyLocation() {
		return mMyLocation;
	}

	private void setFix(Location location) {
		mMyLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		List<Runnable> waiting = new ArrayList<Runnable>(mFirstFixRunnables);
		mFirstFixRunnables.clear();
		for (Runnable r : waiting) {
			r.run();
		}
	}
}
