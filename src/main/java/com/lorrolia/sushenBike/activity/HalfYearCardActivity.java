/*
 * Plain page titled 半年卡 (half-year card) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class HalfYearCardActivity extends PlainActivity {

	public HalfYearCardActivity() {
		super("半年卡");
	}
}
