/* Stand-in for Google Play services: the location service's entry points. */
package com.google.android.gms.location;

public final class LocationServices {
	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
