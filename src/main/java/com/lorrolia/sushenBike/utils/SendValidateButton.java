/*
 * Counts down on the main thread by re-posting a single Runnable every second. The text saved at
 * start is restored, and the button re-enabled, when the count reaches zero.
 */
package com.lorrolia.sushenBike.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/** 发送验证码按钮：startTickWork() 后倒计时60秒，期间不可点击 */
public class SendValidateButton extends TextView {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CharSequence normalText;
	private int seconds;

	public SendValidateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startTickWork() {
		normalText = getText();
		seconds = 60;
		setEnabled(false);
		// The first tick runs immediately: it shows 60s, then 59s one second later, down to 1s.
		// The original text returns about 60 seconds after the start.
		tick.run();
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (seconds > 0) {
				setText(seconds + "s");
				seconds--;
				handler.postDelayed(this, 1000);
			} else {
				setText(normalText);
				setEnabled(true);
			}
		}
	};
}
