// Stand-in for AMap's UI settings: no on-screen controls; the switches are only kept.
package com.amap.api.maps;

public class UiSettings {
	public boolean zoomControls = true, scaleControls, compass, myLocationButton;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setScaleControlsEnabled(boolean enabled) {
		scaleControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}
}
