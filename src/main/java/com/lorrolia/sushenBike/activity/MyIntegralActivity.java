/*
 * Plain page titled 我的积分 (my points) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class MyIntegralActivity extends PlainActivity {

	public MyIntegralActivity() {
		super("我的积分");
	}
}
