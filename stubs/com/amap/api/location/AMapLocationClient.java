// Stand-in for AMap's location client: no positioning; each startLocation reports the device position, from
// the system properties device.latitude / device.longitude (default 40.8600 / 121.0700), once, on the main
// looper, to the listener - also when the listener is set after startLocation (LocationService does so).
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile AMapLocationListener listener;
	private volatile boolean pending;
	private final Runnable deliver = new Runnable() {
		public void run() {
			AMapLocationListener l = listener;
			if (pending && l != null) {
				pending = false;
				l.onLocationChanged(AMapLocation.device());
			}
		}
	};

	public AMapLocationClient(Context context) {
	}

	public void setLocationOption(AMapLocationClientOption option) {
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
		if (pending) {
			handler.post(deliver);
		}
	}

	public void startLocation() {
		pending = true;
		handler.post(deliver);
	}

	public void onDestroy() {
		pending = false;
		handler.removeCallbacksAndMessages(null);
	}
}
