// Stand-in for AMap's screen projection: a linear mapping around the camera target, which sits at the view's
// centre, at 256 * 2^zoom / 360 pixels per degree on both axes (y grows southwards).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
	private final LatLng target;
	private final int cx, cy;
	private final double scale;

	Projection(CameraPosition camera, int width, int height) {
		target = camera.target;
		cx = width / 2;
		cy = height / 2;
		// Uses one scale on both axes with no Mercator stretch, unlike AMap's map.
		scale = 256 * Math.pow(2, camera.zoom) / 360;
	}

	public Point toScreenLocation(LatLng latLng) {
		return new Point((int) Math.round(cx + (latLng.longitude - target.longitude) * scale),
				(int) Math.round(cy - (latLng.latitude - target.latitude) * scale));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(target.latitude - (point.y - cy) / scale, target.longitude + (point.x - cx) / scale);
	}
}
