/*
 * Draws one walking route on an AMap as a single green polyline from the start point, through
 * every step's points, to the end point. It also adds a green start marker and a red end marker.
 * Each line is kept both in this overlay and in MyApplication.myPolyLines, and removeFromMap takes
 * it out of both, so the shared list holds only routes still on the map. The constructor draws
 * nothing: addToMap draws, and removeFromMap undoes exactly what was drawn.
 */
package com.lorrolia.sushenBike.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;
import com.lorrolia.sushenBike.MyApplication;
import com.lorrolia.sushenBike.amap.AMapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 步行路线图层：路线折线加起点、终点marker，折线同时记在MyApplication.myPolyLines
 */
public class WalkRouteOverlay {
	private AMap mAMap;
	private WalkPath mPath;
	private LatLonPoint mStart, mEnd;
	private List<Marker> mMarkers = new ArrayList<Marker>();
	private List<Polyline> mLines = new ArrayList<Polyline>();

	public WalkRouteOverlay(Context context, AMap amap, WalkPath path, LatLonPoint start, LatLonPoint end) {
		mAMap = amap;
		mPath = path;
		mStart = start;
		mEnd = end;
	}

	public void addToMap() {
		// Start and end are added around the step points, so the line always reaches both markers
		// even when the path's own first or last point lies elsewhere.
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(AMapUtil.convertToLatLng(mStart));
		for (WalkStep step : mPath.getSteps()) {
			for (LatLonPoint point : step.getPolyline()) {
				points.add(AMapUtil.convertToLatLng(point));
			}
		}
		points.add(AMapUtil.convertToLatLng(mEnd));
		Polyline line = mAMap.addPolyline(new PolylineOptions().addAll(points).width(12).color(Color.GREEN));
		mLines.add(line);
		// The same Polyline object is recorded in the shared list, and removeFromMap later removes
		// that object again.
		MyApplication.myPolyLines.add(line);
		mMarkers.add(mAMap.addMarker(new MarkerOptions().position(AMapUtil.convertToLatLng(mStart)).title("起点")
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))));
		mMarkers.add(mAMap.addMarker(new MarkerOptions().position(AMapUtil.convertToLatLng(mEnd)).title("终点")
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))));
	}

	public void removeFromMap() {
		// Every call to addToMap adds one line and two markers. Removal walks both lists, so
		// repeated adds are all undone, and the lists are cleared afterwards so a second call
		// removes nothing.
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		for (Polyline line : mLines) {
			line.remove();
			MyApplication.myPolyLines.remove(line);
		}
		mMarkers.clear();
		mLines.clear();
	}

	/** 路线只有起终点，没有中间节点图标可显示或隐藏 */
	public void setNodeIconVisibility(boolean visible) {
	}
}
