// Stand-in for the xUtils log helper (com.lidroid.xutils.util.LogUtils), over android.util.Log.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
	public static void i(String msg) {
		// Always tagged LogUtils, where xUtils' LogUtils tags each line with the calling class,
		// method and line.
		Log.i("LogUtils", msg);
	}
}
