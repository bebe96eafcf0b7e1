// Stand-in for AMap's map utilities: great-circle distance (haversine, Earth radius 6371000 m).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class AMapUtils {
	// In metres; 0 when either point is missing (NearByActivity compares against a centre that is unset while
	// a ride is open).
	public static float calculateLineDistance(LatLng a, LatLng b) {
		if (a == null || b == null) {
			return 0;
		}
		double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
		return (float) (2 * 6371000 * Math.asin(Math.sqrt(h)));
	}
}
