/*
 * Plain holder for one vehicle feedback record. Every field is a string kept exactly as set, and
 * BikeCBAdapter reads the fields to build a list row.
 */
package com.lorrolia.sushenBike.bean;

/**
 * 车辆反馈记录
 */
public class BikeCallBackBean {
	private String qrcodenum;// 单车编号
	private String createtime;// 提交时间
	private String isdeal;// 审核状态
	private String reason;// 拒绝原因

	public String getQrcodenum() {
		return qrcodenum;
	}

	public void setQrcodenum(String qrcodenum) {
		this.qrcodenum = qrcodenum;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getIsdeal() {
		return isdeal;
	}

	public void setIsdeal(String isdeal) {
		this.isdeal = isdeal;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
