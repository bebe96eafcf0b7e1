/*
 * Plain page titled 用户指南 (user guide) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class UserGuideActivity extends PlainActivity {

	public UserGuideActivity() {
		super("用户指南");
	}
}
