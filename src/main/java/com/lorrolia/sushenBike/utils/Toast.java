/*
 * Wraps the platform Toast so callers pass a duration in milliseconds. Anything above 2000 ms maps
 * to LENGTH_LONG and anything else to LENGTH_SHORT; for example, 3000 gives long and 2000 gives
 * short.
 */
package com.lorrolia.sushenBike.utils;

import android.content.Context;

/** 以毫秒给出时长的 Toast */
public class Toast {
	private final android.widget.Toast toast;

	private Toast(android.widget.Toast toast) {
		this.toast = toast;
	}

	public static Toast makeText(Context context, CharSequence text, int durationMs) {
		return new Toast(android.widget.Toast.makeText(context, text,
				durationMs > 2000 ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT));
	}

	public void show() {
		toast.show();
	}
}
