/*
 * Hosts the cycling record screen: a ViewPager with a single QueryAllFragment page, plus a back
 * button that closes the activity. onCreate must call initView first, because initFragment and
 * setListener both use the vpFragment it looks up.
 */
package com.lorrolia.sushenBike.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.adapter.HomeViewPagerAdapter;
import com.lorrolia.sushenBike.fragment.QueryAllFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 骑行记录
 */
public class CyclingRecordActivity extends BaseActivity implements View.OnClickListener{
    private ImageView imgBack;
    private TextView tvSeven, tvMonth, tvAll;
    private ViewPager vpFragment;

    /**
     * The pager's pages in display order. Only one fragment is ever added, so the pager has a
     * single position, 0.
     */
    private List<Fragment> qListFragments = new ArrayList<Fragment>();
    private HomeViewPagerAdapter vpAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycling_record);
        initView();
        initFragment();
        setListener();
    }

    private void setListener() {
        // All three pager callbacks have empty bodies, so swiping or selecting a page changes no
        // other view.
        vpFragment.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
            }
            private void change(int position) {
                if (position == 0) {
                    tvSeven.setTextColor(getResources().getColor(R.color.red));
                    tvMonth.setTextColor(getResources().getColor(R.color.black));
                    tvAll.setTextColor(getResources().getColor(R.color.black));
                } else if (position == 1) {
                    tvMonth.setTextColor(getResources().getColor(R.color.red));
                    tvAll.setTextColor(getResources().getColor(R.color.black));
                    tvSeven.setTextColor(getResources().getColor(R.color.black));
                } else {
                    tvAll.setTextColor(getResources().getColor(R.color.red));
                    tvSeven.setTextColor(getResources().getColor(R.color.black));
                    tvMonth.setTextColor(getResources().getColor(R.color.black));
                }
            }

        });
    }


    private void initFragment() {
        // The list is filled before the adapter is created and set on the pager, so the pager
        // starts with its one page.
        qListFragments.add(new QueryAllFragment());
        vpAdapter = new HomeViewPagerAdapter(getSupportFragmentManager(), qListFragments);// 创建viewPager的适配器
        vpFragment.setAdapter(vpAdapter);// 将fragment绑定到viewPager

        //设置缓存界面最大数值
        vpFragment.setOffscreenPageLimit(0);
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.image_back_cycling_record);
        vpFragment = (ViewPager) findViewById(R.id.ViewPage_query);
        // The activity itself is the click listener, which routes the back image through onClick
        // below.
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back image is given this listener, so only its id is handled. Any other id
        // falls through the switch and is ignored.
        switch (v.getId()) {
            case R.id.image_back_cycling_record: // 返回
                finish();
                break;
        }
    }
}
