// Stand-in for AMap's location result: an android.location.Location. device() is the device's position, from the
// system properties device.latitude / device.longitude (default 40.8600 / 121.0700), for both location stand-ins.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public AMapLocation(String provider) {
		super(provider);
	}

	/** 0: a fix; the stand-in always has the device position. */
	public int getErrorCode() {
		return 0;
	}

	public static AMapLocation device() {
		AMapLocation location = new AMapLocation("amap");
		location.setLatitude(Double.parseDouble(System.getProperty("device.latitude", "40.8600")));
		location.setLongitude(Double.parseDouble(System.getProperty("device.longitude", "121.0700")));
		return location;
	}
}
