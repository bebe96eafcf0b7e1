/*
 * Plain page titled 我的预约 (my reservation) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class OrderBikeActivity extends PlainActivity {

	public OrderBikeActivity() {
		super("我的预约");
	}
}
