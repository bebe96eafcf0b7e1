/*
 * Hosts a single NewSetFragment in the fl_home container and routes every key press to that
 * fragment, so back handling is decided there.
 */
package com.lorrolia.sushenBike.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.fragment.NewSetFragment;

/**
 * 我的：承载 NewSetFragment
 */
public class HomeActivity extends BaseActivity {
	private NewSetFragment setFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		setFragment = new NewSetFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_home, setFragment).commit();
	}

	/** 返回键交给 NewSetFragment 的 onKey（回到附近页） */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass handler is never called, so back and every other key act only as the
		// fragment's onKey decides. The fragment is created in onCreate, before any key can
		// arrive.
		return setFragment.onKey(null, keyCode, event);
	}
}
