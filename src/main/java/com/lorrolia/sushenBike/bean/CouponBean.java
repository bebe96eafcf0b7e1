/*
 * String-only holder for one coupon, read by CouponAdapter. The amount and end time are kept as
 * text and never parsed.
 */
package com.lorrolia.sushenBike.bean;

/**
 * 优惠券
 */
public class CouponBean {
	private String endtime;// 到期时间
	private String account;// 金额
	private String coupontype;// 类型

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getCoupontype() {
		return coupontype;
	}

	public void setCoupontype(String coupontype) {
		this.coupontype = coupontype;
	}
}
