/*
 * Plain page titled 意见反馈 (feedback) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class FeedBackNewActivity extends PlainActivity {

	public FeedBackNewActivity() {
		super("意见反馈");
	}
}
