/*
 * Formats durations and distances as Chinese text and converts search-service points into map
 * LatLngs.
 */
package com.lorrolia.sushenBike.amap;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

/**
 * 地图相关的格式化与转换
 */
public class AMapUtil {
	/** 秒 -> "1小时5分钟" / "5分钟" / "30秒" */
	public static String getFriendlyTime(int second) {
		if (second >= 3600) {
			// 3725 s gives 1小时2分钟 (3725/3600 = 1, remainder 125, 125/60 = 2). Leftover seconds are
			// dropped, so 125 s gives 2分钟.
			return second / 3600 + "小时" + second % 3600 / 60 + "分钟";
		}
		if (second >= 60) {
			return second / 60 + "分钟";
		}
		return second + "秒";
	}

	/** 米 -> "850米" / "1.2公里" */
	public static String getFriendlyLength(int lenMeter) {
		if (lenMeter >= 1000) {
			// 1234 m gives "1.2公里". Locale.US keeps a dot as the decimal separator on every
			// device.
			return String.format(Locale.US, "%.1f公里", lenMeter / 1000.0);
		}
		return lenMeter + "米";
	}

	public static LatLng convertToLatLng(LatLonPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}
}
