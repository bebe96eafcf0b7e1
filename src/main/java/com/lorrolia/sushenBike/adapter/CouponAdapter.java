/*
 * Lists coupons in a one-TextView row, reusing the view from ArrayAdapter and rewriting only its
 * text.
 */
package com.lorrolia.sushenBike.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrolia.sushenBike.bean.CouponBean;

import java.util.List;

/**
 * 优惠券列表：一行显示类型、金额和到期时间
 */
public class CouponAdapter extends ArrayAdapter<CouponBean> {

	public CouponAdapter(Context context, List<CouponBean> list) {
		super(context, android.R.layout.simple_list_item_1, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tvItem = (TextView) super.getView(position, convertView, parent);
		CouponBean bean = getItem(position);
		// For type T, amount "5" and end time E, the row reads "T  5元" and then "有效期至 E". The
		// amount string is shown exactly as stored, with no number formatting.
		tvItem.setText(bean.getCoupontype() + "  " + bean.getAccount() + "元\n有效期至 " + bean.getEndtime());
		return tvItem;
	}
}
