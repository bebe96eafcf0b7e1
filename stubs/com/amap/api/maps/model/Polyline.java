// Stand-in for an AMap polyline: its points, on the map until removed.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.List;

public class Polyline {
	private final AMap map;
	private final List<LatLng> points;

	public Polyline(AMap map, List<LatLng> points) {
		this.map = map;
		this.points = points;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void remove() {
		map.getPolylines().remove(this);
	}
}
