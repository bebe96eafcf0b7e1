// Stand-in for an AMap walking route: a straight line from start to end (one step), its great-circle length
// in metres and its duration in seconds at WALK_SPEED.
package com.amap.api.services.route;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WalkPath {
	public static final double WALK_SPEED = 1.2;// m/s
	private final List<WalkStep> steps;
	private final float distance;

	public WalkPath(LatLonPoint start, LatLonPoint end) {
		steps = Collections.singletonList(new WalkStep(Arrays.asList(start, end)));
		distance = AMapUtils.calculateLineDistance(new LatLng(start.getLatitude(), start.getLongitude()),
				new LatLng(end.getLatitude(), end.getLongitude()));
	}

	public List<WalkStep> getSteps() {
		return steps;
	}

	public float getDistance() {
		return distance;
	}

	public long getDuration() {
		return Math.round(distance / WALK_SPEED);
	}
}
