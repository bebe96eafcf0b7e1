/*
 * Plain page titled 消费明细 (spending details) that shows only its intent extras.
 */
package com.lorrolia.sushenBike.activity;

public class ExpenseCalendarActivity extends PlainActivity {

	public ExpenseCalendarActivity() {
		super("消费明细");
	}
}
