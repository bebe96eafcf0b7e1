/*
 * Shows feedback records in the platform's single-TextView row layout. ArrayAdapter creates or
 * recycles the TextView, and this class only replaces its text for each row.
 */
package com.lorrolia.sushenBike.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrolia.sushenBike.bean.BikeCallBackBean;

import java.util.List;

/**
 * 车辆反馈记录列表：一行显示单车编号、提交时间、审核状态和原因
 */
public class BikeCBAdapter extends ArrayAdapter<BikeCallBackBean> {

	public BikeCBAdapter(Context context, List<BikeCallBackBean> list) {
		super(context, android.R.layout.simple_list_item_1, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tvItem = (TextView) super.getView(position, convertView, parent);
		BikeCallBackBean bean = getItem(position);
		// Builds three lines: bike number, creation time, then status and reason joined by a
		// space. Any null field prints as the word "null".
		tvItem.setText("单车编号 " + bean.getQrcodenum() + "\n" + bean.getCreatetime() + "\n"
				+ bean.getIsdeal() + " " + bean.getReason());
		return tvItem;
	}
}
