// Stand-in for the Google Maps v1 add-on library (com.google.android.maps), written for this
// project from the app's calls; it is not the original library.
package com.google.android.maps;

// Something kept in a MapView's overlay list. This stand-in draws nothing.
public abstract class Overlay {
}
