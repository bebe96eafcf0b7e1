// Stand-in for the JPush client (cn.jpush.android.api.JPushInterface): the push service is not rebuilt, so
// nothing registers and the registration id is empty.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static String getRegistrationID(Context context) {
		return "";
	}
}
