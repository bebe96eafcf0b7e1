/*
 * Starts LocationService when the application process is created. Holds process-wide static state:
 * the latest coordinates, an equipment name, and the map polylines that are currently drawn, which
 * the route overlays add to and remove from.
 */
package com.lorrolia.sushenBike;

import android.app.Application;
import android.content.Intent;

import com.amap.api.maps.model.Polyline;
import com.lorrolia.sushenBike.services.LocationService;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	public static double Latitude, Longitude;// 最近一次定位
	public static String EQUIPMENTNAME = "";
	public static List<Polyline> myPolyLines = new ArrayList<Polyline>();// 已画路线的折线
	public static int mINum;

	@Override
	public void onCreate() {
		super.onCreate();
		startService(new Intent(this, LocationService.class));
	}
}
