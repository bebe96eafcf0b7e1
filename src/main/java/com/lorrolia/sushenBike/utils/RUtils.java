/*
 * Tests whether a point lies inside any of a list of fence polygons. Also provides an HTTP send
 * wrapper that logs the URL and then sends with a new HttpUtils.
 */
package com.lorrolia.sushenBike.utils;

import com.amap.api.maps.model.LatLng;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class RUtils {
	/** 点是否在任一多边形内（射线法，经度为x、纬度为y） */
	public static boolean PtInPolygon(LatLng point, List<List<LatLng>> polygons) {
		for (List<LatLng> polygon : polygons) {
			boolean inside = false;
			// Ray casting: j trails i, so each edge (j, i) is visited once, including the closing
			// edge from the last point to the first. The latitude test ensures the edge spans the
			// point's latitude, so the division never sees equal latitudes. Every crossing east of
			// the point flips inside, and an odd count means inside.
			for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
				LatLng a = polygon.get(i), b = polygon.get(j);
				if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
						&& point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
					inside = !inside;
				}
			}
			// Returns on the first polygon that contains the point. An empty polygon list, or a
			// polygon with no points, yields false.
			if (inside) {
				return true;
			}
		}
		return false;
	}

	public static void requestUrlwithLog(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
		JLogUtils.i("RUtils", "request: " + url);
		new HttpUtils().send(method, url, params, callBack);
	}
}
