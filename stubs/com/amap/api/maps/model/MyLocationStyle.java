// Stand-in for AMap's my-location style: the settings are only kept (see AMap.setMyLocationStyle).
package com.amap.api.maps.model;

public class MyLocationStyle {
	public BitmapDescriptor icon;
	public int type, strokeColor, radiusFillColor;
	public float strokeWidth;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MyLocationStyle myLocationType(int type) {
		this.type = type;
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public MyLocationStyle radiusFillColor(int color) {
		radiusFillColor = color;
		return this;
	}
}
