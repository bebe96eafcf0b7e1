// Stand-in for AMap's cloud search (the AMap servers cannot be had): it holds one small table, TABLE (empty
// at start: the app's table id is a placeholder; tests add stations to it), and answers a query with the items
// that lie within the bound's radius, posted to onCloudSearched on the main thread with rCode 1000.
package com.amap.api.services.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class CloudSearch {
	public static final List<CloudItem> TABLE = new ArrayList<CloudItem>();

	public interface OnCloudSearchListener {
		void onCloudSearched(CloudResult result, int rCode);

		void onCloudItemDetailSearched(CloudItemDetail detail, int rCode);
	}

	// A circle: centre and radius in metres.
	public static class SearchBound {
		final LatLonPoint center;
		final int radius;

		public SearchBound(LatLonPoint center, int radius) {
			this.center = center;
			this.radius = radius;
		}

		public String getShape() {
			return "Bound";
		}
	}

	public static class Query {
		private final SearchBound bound;

		/**
		 * tableId and keyword are dropped, so every TABLE item inside the bound is found; AMap's
		 * cloud search also matches both.
		 */
		public Query(String tableId, String keyword, SearchBound bound) throws AMapException {
			this.bound = bound;
		}

		/**
		 * Ignored: all hits come in one result, where AMap returns them in pages of this size.
		 */
		public void setPageSize(int size) {
		}

		public SearchBound getBound() {
			return bound;
		}
	}

	public static class Sortingrules {
		public Sortingrules(String field, boolean ascending) {
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnCloudSearchListener listener;

	public CloudSearch(Context context) {
	}

	public void setOnCloudSearchListener(OnCloudSearchListener listener) {
		this.listener = listener;
	}

	public void searchCloudAsyn(Query query) {
		LatLonPoint c = query.bound.center;
		ArrayList<CloudItem> found = new ArrayList<CloudItem>();
		for (CloudItem item : TABLE) {
			LatLonPoint p = item.getLatLonPoint();
			if (AMapUtils.calculateLineDistance(new LatLng(c.getLatitude(), c.getLongitude()),
					new LatLng(p.getLatitude(), p.getLongitude())) <= query.bound.radius) {
				found.add(item);
			}
		}
		final CloudResult result = new CloudResult(query, found);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onCloudSearched(result, 1000);
				}
			}
		});
	}
}
