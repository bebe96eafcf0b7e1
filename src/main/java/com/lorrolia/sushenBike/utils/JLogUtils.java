/*
 * Thin wrapper that forwards info messages to android.util.Log.i.
 */
package com.lorrolia.sushenBike.utils;

import android.util.Log;

public class JLogUtils {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
