/*
 * Plain page titled 骑行中 (riding) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class GetRidingRecordActivity extends PlainActivity {

	public GetRidingRecordActivity() {
		super("骑行中");
	}
}
