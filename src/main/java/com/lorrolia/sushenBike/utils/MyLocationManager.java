/*
 * Holds no fields, and its only method has an empty body.
 */
package com.lorrolia.sushenBike.utils;

/**
 * 定位管理。NearByActivity 只在 onDestroy 里释放它，从不创建（定位由高德定位和 LocationService 完成），
 * 所以它不持有任何定位资源，释放时无事可做。
 */
public class MyLocationManager {
	public void destoryLocationManager() {
	}
}
