// Stand-in for AMap's route search (the AMap servers cannot be had): a walk route query is answered with a
// straight path from start to end (see WalkPath), posted to onWalkRouteSearched on the main thread with code 1000.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

public class RouteSearch {
	public static final int WalkDefault = 0;

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int errorCode);

		void onDriveRouteSearched(DriveRouteResult result, int errorCode);

		void onWalkRouteSearched(WalkRouteResult result, int errorCode);

		void onRideRouteSearched(RideRouteResult result, int errorCode);
	}

	public static class FromAndTo {
		final LatLonPoint from, to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	public static class WalkRouteQuery {
		final FromAndTo fromAndTo;

		/**
		 * mode is dropped, unlike AMap's WalkRouteQuery, which keeps it.
		 */
		public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
			this.fromAndTo = fromAndTo;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnRouteSearchListener listener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		this.listener = listener;
	}

	public void calculateWalkRouteAsyn(WalkRouteQuery query) {
		final WalkRouteResult result = new WalkRouteResult(query.fromAndTo.from, query.fromAndTo.to);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onWalkRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
				}
			}
		});
	}
}
