// Stand-in for the Google Maps v1 add-on library (com.google.android.maps), written for this
// project from the app's calls; it is not the original library.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	// Whether the screen shows a route; each map screen must answer it.
	protected abstract boolean isRouteDisplayed();
}
