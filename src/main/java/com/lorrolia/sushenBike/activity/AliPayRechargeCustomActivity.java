/*
 * Plain page titled 充值 (recharge) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class AliPayRechargeCustomActivity extends PlainActivity {

	public AliPayRechargeCustomActivity() {
		super("充值");
	}
}
