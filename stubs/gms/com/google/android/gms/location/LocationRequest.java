/* Stand-in for Google Play services: how often and how precisely to ask for locations. */
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = android.location.LocationRequest.QUALITY_HIGH_ACCURACY;

	long interval;
	long fastestInterval;
	int priority = android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
