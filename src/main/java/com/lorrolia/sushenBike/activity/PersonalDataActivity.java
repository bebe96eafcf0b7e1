/*
 * Plain page titled 个人资料 (personal data) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class PersonalDataActivity extends PlainActivity {

	public PersonalDataActivity() {
		super("个人资料");
	}
}
