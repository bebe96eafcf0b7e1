/*
 * Shows short toasts from a string resource, from plain text, or from a map-service error code
 * appended to a fixed message.
 */
package com.lorrolia.sushenBike.amap;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	public static void show(Context context, int resId) {
		show(context, context.getString(resId));
	}

	public static void show(Context context, String info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	/** 地图服务的错误码 */
	public static void showerror(Context context, int rCode) {
		show(context, "地图服务出错，错误码：" + rCode);
	}
}
