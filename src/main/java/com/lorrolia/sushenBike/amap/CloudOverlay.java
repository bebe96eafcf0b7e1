/*
 * Draws cloud-search items as azure markers on an AMap and keeps the markers it created so
 * removeFromMap can take exactly those off again. zoomToSpan reads the item list, not the markers,
 * so it works whether or not addToMap has run. Calling addToMap twice draws duplicate markers; all
 * of them are tracked and all are removed together.
 */
package com.lorrolia.sushenBike.amap;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.cloud.CloudItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 云图检索结果图层：每个条目一个marker
 */
public class CloudOverlay {
	private AMap mAMap;
	private List<CloudItem> mItems;
	private List<Marker> mMarkers = new ArrayList<Marker>();

	public CloudOverlay(AMap amap, List<CloudItem> items) {
		mAMap = amap;
		mItems = items;
	}

	public void addToMap() {
		for (CloudItem item : mItems) {
			mMarkers.add(mAMap.addMarker(new MarkerOptions().position(AMapUtil.convertToLatLng(item.getLatLonPoint()))
					.title(item.getTitle()).snippet(item.getSnippet())
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))));
		}
	}

	public void removeFromMap() {
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		mMarkers.clear();
	}

	/** 移动镜头到所有条目的范围 */
	public void zoomToSpan() {
		// With no items there is nothing to bound, so the camera is left where it is.
		if (mItems.isEmpty()) {
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (CloudItem item : mItems) {
			builder.include(AMapUtil.convertToLatLng(item.getLatLonPoint()));
		}
		// The second argument is the padding, in pixels, kept around the bounds of all items.
		mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 5));
	}
}
