/* Stand-in for Google Play services: locations, handed on to the platform's LocationManager. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
	FusedLocationProviderApi() {
	}

	/** The newest last-known location among the device's providers, or null. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			// Newest fix across the platform's providers, not a fused location.
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		// GPS for high accuracy, else network; Play services blends its sources and returns a
		// PendingResult.
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		android.location.LocationRequest platformRequest = new android.location.LocationRequest.Builder(request.interval)
				.setMinUpdateIntervalMillis(request.fastestInterval).setQuality(request.priority).build();
		android.location.LocationListener forward = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		manager.requestLocationUpdates(provider, platformRequest, client.getContext().getMainExecutor(), forward);
		client.keepUpdates(forward);
	}
}
