/* Stand-in for Google Play services: a fragment whose view is the map's plain panel. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;
	private OnMapReadyCallback pending;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(inflater.getContext());
		return map.panel;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (pending != null) {
			pending.onMapReady(map);
			pending = null;
		}
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (getView() != null) {
			callback.onMapReady(map);
		} else {
			// Keeps only the last pending callback; Play services calls every one.
			pending = callback;
		}
	}

	public GoogleMap getMap() {
		return map;
	}
}
