// Google Maps stand-in (a renderer that needs Play services); see README.md
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for Google Maps' SupportMapFragment (a renderer that needs Play services): a plain
 * view holding the map stand-in; a tap on it taps the map at its first marker.
 */
public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setText("Map");
		view.setGravity(android.view.Gravity.CENTER);
		view.setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.tap(map.getMarkers().isEmpty() ? map.getCameraTarget() : map.getMarkers().get(0).getPosition());
			}
		});
		return view;
	}

	/**
	 * Never null here, unlike Google Maps, where it is null until the map is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
