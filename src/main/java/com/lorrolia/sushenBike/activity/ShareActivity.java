/*
 * Plain page titled 分享 (share) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class ShareActivity extends PlainActivity {

	public ShareActivity() {
		super("分享");
	}
}
