/*
 * Builds, but does not show, a title-less Dialog whose only content is an indeterminate
 * ProgressBar. Callers show and dismiss it themselves.
 */
package com.lorrolia.sushenBike.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

public class CustomProgressDialog {
	/** 加载中对话框 */
	public static Dialog createLoadingDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(context));
		return dialog;
	}
}
