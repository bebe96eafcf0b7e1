// Stand-in for AMap's marker image factory: nothing is decoded, the descriptor only names its source.
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {
	public static final float HUE_RED = 0f;
	public static final float HUE_GREEN = 120f;
	public static final float HUE_AZURE = 210f;

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId, 0);
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0, hue);
	}
}
