// Stand-in for the Google Maps Android API v2 (Play services, not served in the version the app uses):
// a fragment holding a stand-in GoogleMap. Its view is an empty frame where the map would be.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private FrameLayout mapView;
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new FrameLayout(inflater.getContext());
		return mapView;
	}

	/** The map, or null while the fragment has no view. */
	public GoogleMap getMap() {
		if (map == null && mapView != null) {
			map = new GoogleMap(mapView);
		}
		return map;
	}
}
