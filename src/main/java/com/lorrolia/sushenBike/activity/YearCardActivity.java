/*
 * Plain page titled 年卡 (year card) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class YearCardActivity extends PlainActivity {

	public YearCardActivity() {
		super("年卡");
	}
}
