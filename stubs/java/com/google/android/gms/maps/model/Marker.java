// Google Maps stand-in (a renderer that needs Play services); see README.md
package com.google.android.gms.maps.model;

/** Stand-in for Google Maps: a marker kept by the map stand-in. */
public final class Marker {
	private final MarkerOptions options;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public void showInfoWindow() {
		// Only sets a flag; Google Maps draws the window.
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
