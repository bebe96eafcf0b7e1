/*
 * Same countdown button under another class name; it adds nothing beyond the superclass
 * constructor.
 */
package com.lorrolia.sushenBike.utils;

import android.content.Context;
import android.util.AttributeSet;

public class SendValidateButton1 extends SendValidateButton {
	public SendValidateButton1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
