/*
 * Plain page titled 活动详情 (event details) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class ADDialogActivity extends PlainActivity {

	public ADDialogActivity() {
		super("活动详情");
	}
}
