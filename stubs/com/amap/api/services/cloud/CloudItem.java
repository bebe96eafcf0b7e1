// Stand-in for an AMap cloud-table item: id, position, title, snippet and custom fields.
package com.amap.api.services.cloud;

import com.amap.api.services.core.LatLonPoint;

import java.util.HashMap;

public class CloudItem {
	private final String title, snippet;
	private final LatLonPoint point;
	private final HashMap<String, String> customfield = new HashMap<String, String>();

	/**
	 * The id is dropped and there is no getID, unlike AMap's CloudItem, which keeps the id.
	 */
	public CloudItem(String id, LatLonPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public HashMap<String, String> getCustomfield() {
		return customfield;
	}
}
