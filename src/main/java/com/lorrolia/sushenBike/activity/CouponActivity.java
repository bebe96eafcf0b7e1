/*
 * Shows the signed-in user's coupons in a list. onCreate sends one GET request for the first page,
 * then builds the list, its adapter and the back button. The request callback later fills the
 * shared totalist and tells cAdapter to redraw. A reply containing "rownum" is read as a JSON
 * array of coupons; any other reply is read as a JSON object whose Message is toasted, and whose
 * Code "0030" swaps the list for a tip text. Pull-to-refresh and load-more are both turned off, so
 * the page loads once per start.
 */
package com.lorrolia.sushenBike.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.view.pullview.AbPullToRefreshView;
import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.adapter.CouponAdapter;
import com.lorrolia.sushenBike.bean.CouponBean;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends BaseActivity{

    private static final String TAG = "CouponActivity";
    private ImageView imgBack;
    private ListView lvCoupon;
    private CouponAdapter cAdapter;
    private List<CouponBean> totalist = null;
    private String getIURL;
    private String userTel;
    private AbPullToRefreshView myRefreshView;
    private TextView tvNoDataTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        // The request is sent before the views are looked up, but its callback uses totalist,
        // cAdapter, lvCoupon and tvNoDataTip, so all of them must be assigned before a reply is
        // handled.
        getCouponData();
        myRefreshView = (AbPullToRefreshView) findViewById(R.id.pull_refresh_view_lv_mycoupon);
        myRefreshView.setPullRefreshEnable(false);  //关闭下拉刷新
        myRefreshView.setLoadMoreEnable(false);     //关闭上拉加载更多

        tvNoDataTip = (TextView) findViewById(R.id.tv_query_coupon_tip);
        //讲liseView 绑定适配器
        lvCoupon = (ListView) findViewById(R.id.lv_coupon);
        // totalist is the list handed to the adapter. The callback changes it in place and never
        // replaces it, which is why calling notifyDataSetChanged is enough to refresh the view.
        totalist = new ArrayList<CouponBean>();
        cAdapter = new CouponAdapter(this, totalist);
        lvCoupon.setAdapter(cAdapter);
        imgBack = (ImageView) findViewById(R.id.image_back_coupon);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    String upOrdown;
    /**
     * page is never changed in this class, so only the first page of AppComm.ItemNum rows is ever
     * requested.
     */
    int page = 1;
    private void getCouponData() {
        userTel = PreferenceUtil.getInstance(getApplicationContext()).getUserTel("");
        // The stored phone number is sent as the UserId parameter, together with the row count and
        // page number.
        getIURL = HttpURL.URL_GETCOUPONDATA + "?UserId=" + userTel + "&Row=" + AppComm.ItemNum + "&Page=" + page;

        HttpUtils mUtils = new HttpUtils();
        // Cached GET replies are reused for up to one second, so reopening the screen within that
        // window can return the same result.
        mUtils.configCurrentHttpCacheExpiry(1000L);
        mUtils.send(HttpRequest.HttpMethod.GET, getIURL, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(CouponActivity.this, "请求失败,请检查网络！", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (!responseInfo.result.equals(null) && responseInfo.result.contains("rownum")) {
                    try {
                        JSONArray mArray = new JSONArray(responseInfo.result);
                        // Cleared before refilling so that a repeated reply does not duplicate
                        // entries.
                        totalist.clear();
                        for (int i = 0; i < mArray.length(); i++) {
                            JSONObject mObject = (JSONObject) mArray.get(i);
                            // Only the part before the first space is kept, e.g. "X 08:00:00"
                            // becomes "X". An endtime without a space is kept whole.
                            String endTime = mObject.optString("endtime").split(" ")[0];
                            String couponMoney = mObject.optString("account");
                            String couponType = mObject.optString("coupontype");
                            CouponBean mCRBean = new CouponBean();
                            mCRBean.setEndtime(endTime);
                            mCRBean.setAccount(couponMoney);
                            mCRBean.setCoupontype(couponType);
                            totalist.add(mCRBean);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs even if parsing stopped partway, so the list shows whatever entries
                    // were added before the error.
                    cAdapter.notifyDataSetChanged();
                } else {
                    try {
                        JSONObject mObject = new JSONObject(responseInfo.result);
                        String msgStr = mObject.optString("Message");
                        // Any other code only shows the message as a toast and leaves the list
                        // visible.
                        if(mObject.optString("Code").equals("0030")){
                            lvCoupon.setVisibility(View.GONE);
                            tvNoDataTip.setText(msgStr);
                        }

                       Toast.makeText(CouponActivity.this,msgStr,Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
