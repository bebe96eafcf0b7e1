package com.lorrolia.sushenBike.scantwocode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.activity.BaseActivity;

/**
 * 扫码开锁：摄像头扫码不在此实现，用户手动输入单车编号，
 * 以 "result" 返回给调用者，结果码 123456（手动输入开锁）
 */
public class CaptureActivity extends BaseActivity {
	private EditText etBikeNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		etBikeNum = (EditText) findViewById(R.id.et_bike_num_capture);
		findViewById(R.id.image_back_capture).setOnClickListener(this);
		findViewById(R.id.btn_confirm_capture).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_back_capture:
				finish();
				break;
			case R.id.btn_confirm_capture:
				String bikeNum = etBikeNum.getText().toString().trim();
				if (bikeNum.equals("")) {
					Toast.makeText(this, "请输入单车编号", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent resultIntent = new Intent();
				resultIntent.putExtra("result", bikeNum);
				setResult(123456, resultIntent);
				finish();
				break;
		}
	}
}
