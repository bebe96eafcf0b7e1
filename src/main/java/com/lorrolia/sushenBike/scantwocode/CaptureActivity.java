/*
 * Returns a typed code to the activity that started it. Both action buttons share one path and
 * differ only in the result code, while the back image closes the page without a result. The
 * caller must use startActivityForResult to read the "result" extra.
 */
package com.lorrolia.sushenBike.scantwocode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.activity.BaseActivity;

/**
 * 扫码：摄像头不在此实现，用户输入二维码内容代替摄像头扫出的码，
 * 以 "result" 返回给调用者：确定为扫码结果（RESULT_OK），手动输入开锁为结果码 123456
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
		findViewById(R.id.btn_manual_capture).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_back_capture:
				// No result is set, so the caller receives RESULT_CANCELED with no data.
				finish();
				break;
			case R.id.btn_confirm_capture:
			case R.id.btn_manual_capture:
				String bikeNum = etBikeNum.getText().toString().trim();
				// The check runs on trimmed text, so whitespace-only input also keeps the page
				// open and shows the prompt.
				if (bikeNum.equals("")) {
					Toast.makeText(this, "请输入二维码内容或单车编号", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent resultIntent = new Intent();
				resultIntent.putExtra("result", bikeNum);
				// Both buttons send the same extra, so the result code is the only way the caller
				// can tell them apart.
				setResult(v.getId() == R.id.btn_confirm_capture ? RESULT_OK : 123456, resultIntent);
				finish();
				break;
		}
	}
}
