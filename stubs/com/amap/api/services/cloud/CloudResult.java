// Stand-in for an AMap cloud search result: the query and the items found.
package com.amap.api.services.cloud;

import java.util.ArrayList;

public class CloudResult {
	private final CloudSearch.Query query;
	private final ArrayList<CloudItem> clouds;

	public CloudResult(CloudSearch.Query query, ArrayList<CloudItem> clouds) {
		this.query = query;
		this.clouds = clouds;
	}

	public CloudSearch.Query getQuery() {
		return query;
	}

	public ArrayList<CloudItem> getClouds() {
		return clouds;
	}
}
