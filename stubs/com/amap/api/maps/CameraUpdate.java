// Stand-in for AMap's camera update: either a new camera position or bounds to fit (see AMap.moveCamera).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdate {
	final CameraPosition position;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
		this.position = position;
		this.bounds = bounds;
		this.padding = padding;
	}
}
