// Stand-in for the detail of an AMap cloud-table item (named by OnCloudSearchListener; never searched here).
package com.amap.api.services.cloud;

import com.amap.api.services.core.LatLonPoint;

public class CloudItemDetail extends CloudItem {
	public CloudItemDetail(String id, LatLonPoint point, String title, String snippet) {
		super(id, point, title, snippet);
	}
}
