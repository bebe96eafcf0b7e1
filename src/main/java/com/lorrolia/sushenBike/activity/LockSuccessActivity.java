/*
 * Plain page titled 还车成功 (bike returned) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class LockSuccessActivity extends PlainActivity {

	public LockSuccessActivity() {
		super("还车成功");
	}
}
