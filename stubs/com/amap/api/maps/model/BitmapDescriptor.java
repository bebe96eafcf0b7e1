// Stand-in for AMap's marker image: a drawable resource id, or 0 with a hue for a default marker.
package com.amap.api.maps.model;

public class BitmapDescriptor {
	public final int resId;
	public final float hue;

	BitmapDescriptor(int resId, float hue) {
		this.resId = resId;
		this.hue = hue;
	}
}
