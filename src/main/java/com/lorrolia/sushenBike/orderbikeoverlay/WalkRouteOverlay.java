/*
 * Subclass that adds nothing. The constructor passes every argument through, so drawing, removal,
 * and updates to the shared polyline list behave exactly as in overlay.WalkRouteOverlay.
 */
package com.lorrolia.sushenBike.orderbikeoverlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;

/**
 * 预约单车的步行路线图层，与overlay.WalkRouteOverlay相同
 */
public class WalkRouteOverlay extends com.lorrolia.sushenBike.overlay.WalkRouteOverlay {
	public WalkRouteOverlay(Context context, AMap amap, WalkPath path, LatLonPoint start, LatLonPoint end) {
		super(context, amap, path, start, end);
	}
}
