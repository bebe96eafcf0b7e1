/*
 * Base for the app's activities. It keeps a static list of live instances and, while an activity
 * is in the foreground, listens for the system-dialog-close broadcast to notice the Home key. A
 * Home press sets a per-instance flag and saves the press time under "time" in the "user"
 * preferences. On that same instance's next onResume, if more than five minutes have passed, it
 * asks the server whether a launch ad is enabled. getHPAD is called only from getShowAD's success
 * callback, so the two requests run in order and end by opening HomePageADActivity.
 */
package com.lorrolia.sushenBike.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ab.activity.AbActivity;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.JLogUtils;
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

/**
 * 基类：记录打开的Activity，监听Home键，回到前台时检查是否展示启动广告
 */
public class BaseActivity extends AbActivity implements View.OnClickListener {
	private boolean homeKeyPressed = false; //在此Activity时，home键是否被按下
	public static String FROM_VALUE = "isFromEverypage";
	/**
	 * Static and shared by every subclass: an instance is added in onCreate and removed in
	 * onDestroy, so the list holds activities created and not yet destroyed, in creation order.
	 */
	public static List<Activity> activityList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityList.add(this);//将打开的Activity添加至集合
		JLogUtils.i("BaseActivity", "onCreate，class name==" + getComponentName().getClassName());
	}

	@Override
	protected void onDestroy() {
		JLogUtils.i("BaseActivity", "onDestroy，class name==" + getComponentName().getClassName());
		activityList.remove(this);//将关闭的Activity移出集合
		super.onDestroy();
	}

	/**
	 * Left empty so that subclasses such as BalanceActivity can override it with their own click
	 * handling.
	 */
	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		JLogUtils.i("BaseActivity", "onResume，class name==" + getComponentName().getClassName());
		// 注册广播接收者，用来监听（即接收）Home键。
		IntentFilter mHomeKeyEventFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Registered here and unregistered in onPause, so the receiver is live only in the
		// foreground; the two calls must stay paired, since unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		registerReceiver(mHomeKeyEventReceiver, mHomeKeyEventFilter);

		SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
		long keyDownTime = preferences.getLong("time", 0);
		JLogUtils.i("BaseActivity", "homeKeyPressed==" + homeKeyPressed);
		JLogUtils.i("BaseActivity", "System.currentTimeMillis() - keyDownTime==" + (System.currentTimeMillis() - keyDownTime));
		// 按Home键离开超过5分钟后回到前台时检查启动广告
		if (homeKeyPressed && System.currentTimeMillis() - keyDownTime > 300000) {
			JLogUtils.i("BaseActivity", "111111111111");
			homeKeyPressed = false;
			getShowAD();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		JLogUtils.i("BaseActivity", "onPause，class name==" + getComponentName().getClassName());
		//注销广播
		unregisterReceiver(mHomeKeyEventReceiver);
	}

	/**
	 * 监听Home键按下
	 * 按Home键会触发系统级别的Action(ACTION_CLOSE_SYSTEM_DIALOGS)
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		/**需要监听的键"homekey"是属于Android代码系统级别的键值。*/
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			JLogUtils.i("BaseActivity", "mHomeKeyEventReceiver-->onReceive: ");
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				// Only the reason "homekey" counts as a short Home press; the same action sent for
				// any other reason is ignored.
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					/**短按Home键*/
					//标志位，表示Home键被按下
					homeKeyPressed = true;
					// 记录Home键按下的时间
					SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					long keyDownTime = System.currentTimeMillis();
					editor.putLong("time", keyDownTime);
					editor.apply();
				}
			}
		}
	};

	//是否有应用启动页
	private void getShowAD() {
		HttpUtils mUtils = new HttpUtils();
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpRequest.HttpMethod.GET, HttpURL.URL_GETSHOWAD, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String s) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Only bodies containing "0037" are parsed; a missing or other body, or a Message
				// other than "1", shows nothing.
				if (responseInfo.result != null && responseInfo.result.contains("0037")) {
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						String message = jsonObject.optString("Message");
						if (message.equals("1")) {   //获取应用启动图片
							getHPAD();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	//获取应用启动图片
	private void getHPAD() {

		HttpUtils mUtils = new HttpUtils();
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpRequest.HttpMethod.GET, HttpURL.URL_GETSHOWADONE,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if (arg0.result != null) {
							try {
								JSONArray mArray = new JSONArray(arg0.result);
								// An empty array makes get(0) throw JSONException, which is caught
								// below, so no ad is shown.
								JSONObject mObject = (JSONObject) mArray.get(0);
								String urlHPAD = mObject.optString("image");
								String urlDetailHP = mObject.optString("url");
								//启动页不为空时，显示
								if (!TextUtils.isEmpty(urlHPAD) && !TextUtils.isEmpty(urlDetailHP)) {
									Intent gotoIntent = new Intent(BaseActivity.this,
											HomePageADActivity.class);
									gotoIntent.putExtra("urlHPAD",
											urlHPAD);
									gotoIntent.putExtra("urlDetailHP",
											urlDetailHP);
									gotoIntent.putExtra("from", FROM_VALUE);
									startActivity(gotoIntent);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
}
