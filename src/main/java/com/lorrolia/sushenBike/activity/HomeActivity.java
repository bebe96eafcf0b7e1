package com.lorrolia.sushenBike.activity;

import android.os.Bundle;

import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.fragment.NewSetFragment;

/**
 * 我的：承载 NewSetFragment
 */
public class HomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fl_home, new NewSetFragment()).commit();
		}
	}
}
