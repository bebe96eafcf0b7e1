/*
 * Plain page titled 用户协议 (user agreement) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class AgreementActivity extends PlainActivity {

	public AgreementActivity() {
		super("用户协议");
	}
}
