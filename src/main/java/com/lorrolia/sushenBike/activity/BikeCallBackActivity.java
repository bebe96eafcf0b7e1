/*
 * Lists the user's bike callback records one page at a time in a pull-to-refresh list. The page
 * field drives paging: onCreate loads page 1, pulling down resets it to 1 and pulling up
 * increments it. getData reads page when building the URL, and again in its callback to decide
 * whether to clear the list or append to it. Rows go into totalist, the same list the adapter
 * displays, so each successful load ends with notifyDataSetChanged.
 */
package com.lorrolia.sushenBike.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.view.pullview.AbPullToRefreshView;
import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.adapter.BikeCBAdapter;
import com.lorrolia.sushenBike.bean.BikeCallBackBean;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆回调
 *
 */
public class BikeCallBackActivity extends BaseActivity implements AbPullToRefreshView.OnHeaderRefreshListener,
		AbPullToRefreshView.OnFooterLoadListener {

	TextView tvTip;
	private ImageView imgBack;
	private ListView lvAll;
	private BikeCBAdapter adapter;
	/**
	 * The same instance is handed to the adapter in initView, so it must be changed in place and
	 * never replaced.
	 */
	private List<BikeCallBackBean> totalist = null;
	private String getBCBURL;
	private String deviceNum, createTime, isDeal;
	private String userTel;
	private String reasonStr;
	private AbPullToRefreshView mAbPullToRefreshView;
	private int page = 1;
	private String msgMessage;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bike_call_back);
		initView();
		getData();
	}

	private void getData() {
		userTel = PreferenceUtil.getInstance(this).getUserTel("");
		// Builds e.g. URL_GETBIKECALLBACK?userid=<tel>&rows=<ItemNum>&page=2; the current value of
		// page is read at call time.
		getBCBURL = HttpURL.URL_GETBIKECALLBACK + "?userid="+ userTel + "&rows=" + AppComm.ItemNum + "&page=" + page;
		HttpUtils mUtils = new HttpUtils();
		mUtils.send(HttpMethod.GET, getBCBURL,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(BikeCallBackActivity.this, "请求失败,请检查网络！", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// A body without "rownum" is read as a Code/Message object; Code "0030" on
						// the first page hides the list and puts the message in tvTip, and the
						// message is shown as a toast in every case.
						if (arg0.result.equals(null) || !arg0.result.contains("rownum")) {
							try {
								JSONObject msgObject = new JSONObject(arg0.result);
								String myCode = msgObject.optString("Code");
								msgMessage = msgObject.optString("Message");
								if (myCode.equals("0030") && page == 1) {
									lvAll.setVisibility(View.GONE);
									tvTip.setText(msgMessage);
								}
								Toast.makeText(BikeCallBackActivity.this, msgMessage, Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							try {
								JSONArray mArray = new JSONArray(arg0.result);
								// Only the first page clears the list, so a refresh replaces the
								// rows while later pages are appended after them.
								if (page == 1) {
									totalist.clear();
								}
								for (int i = 0; i < mArray.length(); i++) {
									JSONObject mObject = (JSONObject) mArray
											.get(i);
									isDeal = mObject.optString("isdeal");
									// Maps isdeal "2" to rejected, "1" to approved and "0" to in
									// progress, with anything else as an abnormal status; only a
									// rejection carries the server's reason, and every other row
									// gets an empty one.
									if (isDeal.equals("2")) {
										isDeal = "审核被拒绝";
										reasonStr = mObject.optString("reason");
									} else if (isDeal.equals("1")) {
										isDeal = "审核已通过";
										reasonStr = "";
									} else if (isDeal.equals("0")) {
										isDeal = "审核处理中";
										reasonStr = "";
									} else {
										isDeal = "审核状态异常";
										reasonStr = "";
									}
									deviceNum = mObject.optString("qrcodenum");
									createTime = mObject.optString("createtime");
									BikeCallBackBean mCRBean = new BikeCallBackBean();
									mCRBean.setQrcodenum(deviceNum);
									mCRBean.setCreatetime(createTime);
									mCRBean.setIsdeal(isDeal);
									mCRBean.setReason(reasonStr);
									totalist.add(mCRBean);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Runs even after a parse exception, so rows added before the failure
							// are still displayed.
							adapter.notifyDataSetChanged();
						}
					}
				});
	}


	private void initView() {
		imgBack = (ImageView) findViewById(R.id.image_back_bike_callback);
		lvAll = (ListView) findViewById(R.id.lv_bike_callback);
		tvTip = (TextView) findViewById(R.id.tv_query_bcb_tip);
		mAbPullToRefreshView = (AbPullToRefreshView) findViewById(R.id.pull_refresh_view_fragment_query_bcb);
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
		mAbPullToRefreshView.setOnFooterLoadListener(this);
		totalist = new ArrayList<BikeCallBackBean>();
		adapter = new BikeCBAdapter(this, totalist);
		lvAll.setAdapter(adapter);
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		// 使用Handler来做一个延时去执行我们的更新数据的操作
		Handler handler = new Handler();
		// The request starts after a 1 s delay; onFooterLoadFinish is called as soon as the
		// request is sent, not when its response arrives.
		handler.postDelayed(new Runnable() {
			public void run() {
				page++;
				getData();
				// 通知mAbPullToRefreshView数据更新完毕
				mAbPullToRefreshView.onFooterLoadFinish();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		// 使用Handler来做一个延时去执行我们的更新数据的操作
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Resetting to 1 makes the callback clear totalist before adding the fresh rows.
				page = 1;
				getData();
				// 通知mAbPullToRefreshView数据更新完毕
				mAbPullToRefreshView.onHeaderRefreshFinish();
			}
		}, 1000);
	}
}
