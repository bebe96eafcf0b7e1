// Stand-in for AMap's walking route result: one straight WalkPath between the query's points.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class WalkRouteResult {
	private final LatLonPoint start, target;
	private final List<WalkPath> paths;

	public WalkRouteResult(LatLonPoint start, LatLonPoint target) {
		this.start = start;
		this.target = target;
		paths = Collections.singletonList(new WalkPath(start, target));
	}

	public List<WalkPath> getPaths() {
		return paths;
	}

	public LatLonPoint getStartPos() {
		return start;
	}

	public LatLonPoint getTargetPos() {
		return target;
	}
}
