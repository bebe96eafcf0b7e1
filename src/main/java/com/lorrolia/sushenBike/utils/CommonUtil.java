/*
 * Starts an activity by class, optionally copying a bundle's extras into the intent and finishing
 * the caller. The caller is finished only when the context is an Activity; any other context just
 * starts the target.
 */
package com.lorrolia.sushenBike.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CommonUtil {
	public static void gotoActivity(Context context, Class<?> cls, boolean finishCaller) {
		gotoActivityWithData(context, cls, null, finishCaller);
	}

	public static void gotoActivityWithData(Context context, Class<?> cls, Bundle bundle, boolean finishCaller) {
		Intent intent = new Intent(context, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
		if (finishCaller && context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
