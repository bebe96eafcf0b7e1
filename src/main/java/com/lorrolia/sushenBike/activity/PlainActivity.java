/*
 * Each subclass passes a fixed title to the constructor. onCreate then shows that title, wires the
 * back image to onBackPressed, and writes every intent extra into tv_extras_plain as one "key:
 * value" line each.
 */
package com.lorrolia.sushenBike.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrolia.sushenBike.R;

/**
 * 只被打开的简单页面的基类：标题、返回键，以及调用者传入的全部参数
 */
public class PlainActivity extends BaseActivity {
	private String title;

	public PlainActivity(String title) {
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plain);
		((TextView) findViewById(R.id.tv_title_plain)).setText(title);
		findViewById(R.id.image_back_plain).setOnClickListener(this);
		// With extras a=1 and b=x the text becomes "a: 1\nb: x", because trim drops the final
		// newline. With no extras the text stays empty. Extra order follows the Bundle's key set.
		String extrasStr = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				extrasStr = extrasStr + key + ": " + extras.get(key) + "\n";
			}
		}
		((TextView) findViewById(R.id.tv_extras_plain)).setText(extrasStr.trim());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_back_plain) {
			onBackPressed();
		}
	}
}
