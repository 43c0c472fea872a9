/*
 * Keeps one shared, lazily created record of the last coordinates and room ID; GPS_NULL (-300,
 * outside every valid latitude and longitude) marks a coordinate not yet set.
 */
package com.bellero.costco.object;

public class MyLocation {

	public static double GPS_NULL = -300;
	public static MyLocation _myLocation;

	public double gps_lon = GPS_NULL;
	public double gps_lat = GPS_NULL;
	public String roomID = "";
	
	private MyLocation() {
	}

	public static MyLocation getInstance() {
		if (_myLocation == null) {
			_myLocation = new MyLocation();
		}
		return _myLocation;
	}

	public void setGPS(double gps_lon, double gps_lat) {
		this.gps_lon = gps_lon;
		this.gps_lat = gps_lat;
	}
	
}
