// Stand-in for a step of an AMap walking route: the points it runs through.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class WalkStep {
	private final List<LatLonPoint> polyline;

	public WalkStep(List<LatLonPoint> polyline) {
		this.polyline = polyline;
	}

	public List<LatLonPoint> getPolyline() {
		return polyline;
	}
}
