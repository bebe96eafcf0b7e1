/*
 * Startup ad page. It adds an image view to the plain layout and loads the picture from the
 * urlHPAD extra through xUtils BitmapUtils. Back either closes the page or opens NearByActivity,
 * depending on the from extra.
 */
package com.lorrolia.sushenBike.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

/**
 * 启动广告：显示广告图片和链接
 */
public class HomePageADActivity extends PlainActivity {

	public HomePageADActivity() {
		super("广告");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The image view must be added after super.onCreate, because PlainActivity sets the layout
		// that contains lin_plain. Adjusting view bounds keeps the picture's aspect ratio.
		ImageView imgAD = new ImageView(this);
		imgAD.setAdjustViewBounds(true);
		((LinearLayout) findViewById(R.id.lin_plain)).addView(imgAD);
		new BitmapUtils(this).display(imgAD, getIntent().getStringExtra("urlHPAD"));
	}

	@Override
	public void onBackPressed() {
		// 从首页打开时首页已关闭，返回首页；从其他页面打开时直接关闭
		if (FROM_VALUE.equals(getIntent().getStringExtra("from"))) {
			super.onBackPressed();
		} else {
			CommonUtil.gotoActivity(this, NearByActivity.class, true);
		}
	}
}
