/*
 * Backs a ViewPager with a fragment list supplied by the caller. Page count and order follow that
 * list, which is held by reference rather than copied.
 */
package com.lorrolia.sushenBike.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的 Fragment 适配器
 */
public class HomeViewPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> listFragments;

	public HomeViewPagerAdapter(FragmentManager fm, List<Fragment> listFragments) {
		super(fm);
		this.listFragments = listFragments;
	}

	@Override
	public Fragment getItem(int position) {
		return listFragments.get(position);
	}

	@Override
	public int getCount() {
		return listFragments.size();
	}
}
