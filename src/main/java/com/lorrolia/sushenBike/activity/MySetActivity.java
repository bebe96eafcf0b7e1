/*
 * Plain page titled 设置 (settings) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class MySetActivity extends PlainActivity {

	public MySetActivity() {
		super("设置");
	}
}
