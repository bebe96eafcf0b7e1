// Stand-in for AMap's location options: accepted and ignored; the stand-in client locates once per
// startLocation, which is what the app asks for (setOnceLocation(true)).
package com.amap.api.location;

public class AMapLocationClientOption {
	/**
	 * AMap's own enum also has Battery_Saving and Device_Sensors.
	 */
	public enum AMapLocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(AMapLocationMode mode) {
	}

	public void setOnceLocation(boolean once) {
	}

	public void setOnceLocationLatest(boolean latest) {
	}

	public void setInterval(long intervalMs) {
	}

	public void setNeedAddress(boolean needAddress) {
	}

	public void setWifiActiveScan(boolean activeScan) {
	}

	public void setHttpTimeOut(long timeoutMs) {
	}
}
