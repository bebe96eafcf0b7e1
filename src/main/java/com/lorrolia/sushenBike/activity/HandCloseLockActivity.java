/*
 * Plain page titled 手动关锁 (manual lock) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class HandCloseLockActivity extends PlainActivity {

	public HandCloseLockActivity() {
		super("手动关锁");
	}
}
