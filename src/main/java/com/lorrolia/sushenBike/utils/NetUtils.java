/*
 * Opens the system wireless settings screen from the given context using
 * Settings.ACTION_WIRELESS_SETTINGS.
 */
package com.lorrolia.sushenBike.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class NetUtils {
	/** 打开网络设置 */
	public static void startToSettings(Context context) {
		context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
