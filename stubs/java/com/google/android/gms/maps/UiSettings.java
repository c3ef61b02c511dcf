// Google Maps stand-in (a renderer that needs Play services); see README.md
package com.google.android.gms.maps;

/** Stand-in for Google Maps: the map's control settings. */
public final class UiSettings {
	/**
	 * False by default here, true in Google Maps.
	 */
	boolean zoomControlsEnabled;
	boolean mapToolbarEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}
}
