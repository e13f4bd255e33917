/*
 * Stand-in for Google Play services: a map drawn as a plain panel listing its camera, its
 * markers' titles and, when enabled, a my-location button.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	final LinearLayout panel;
	private CameraUpdate camera;
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private boolean myLocationEnabled;
	private OnMyLocationButtonClickListener myLocationListener;

	GoogleMap(Context context) {
		panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.rgb(229, 227, 223));
	}

	public void animateCamera(CameraUpdate update) {
		// Jumps at once; Play services animates.
		camera = update;
		draw();
	}

	/**
	 * Returns no Marker, unlike Play services.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
		draw();
	}

	public void setMyLocationEnabled(boolean enabled) {
		// No location-permission check; Play services throws SecurityException.
		myLocationEnabled = enabled;
		draw();
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationListener = listener;
	}

	private void draw() {
		panel.removeAllViews();
		if (myLocationEnabled) {
			Button button = new Button(panel.getContext());
			button.setText("My location");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (myLocationListener != null) {
						// The return value is ignored, and there is no default move to the user's
						// location.
						myLocationListener.onMyLocationButtonClick();
					}
				}
			});
			panel.addView(button);
		}
		if (camera != null) {
			line(camera.target + "  zoom " + camera.zoom);
		}
		for (MarkerOptions marker : markers) {
			line(marker.getTitle() == null ? marker.getPosition().toString() : marker.getTitle() + (marker.getSnippet() == null ? "" : "\n" + marker.getSnippet()));
		}
	}

	private void line(String text) {
		TextView view = new TextView(panel.getContext());
		view.setText(text);
		view.setTextColor(Color.BLACK);
		view.setPadding(16, 8, 16, 8);
		panel.addView(view);
	}
}
