package com.lorrolia.sushenBike.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.cloud.CloudSearch;
import com.amap.api.services.route.RouteSearch;
import com.lorrolia.sushenBike.MyApplication;
import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.scantwocode.CaptureActivity;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.CommonUtil;
import com.lorrolia.sushenBike.utils.MyMD5;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class NearByActivity extends BaseActivity implements View.OnClickListener, AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, RouteSearch.OnRouteSearchListener, AMap.OnMapClickListener,
		AMap.OnMyLocationChangeListener, CloudSearch.OnCloudSearchListener {
	/**
	 * Alpha is 0 in both colors, so the accuracy circle's border and fill are fully transparent
	 * and only the location icon shows.
	 */
	private static final int STROKE_COLOR = Color.argb(0, 3, 145, 255);
	private static final int FILL_COLOR = Color.argb(0, 0, 0, 180);
	private ImageView imgScan, imgHelp, imgRefresh, imgreport, imgLoaction;
	private TextView tvDis, tvMySBH, tvAddress, tvMSBH, tvNearbyOrder, tvBikePZHM;
	private LinearLayout linMap;
	private ProgressBar pb_homeProgressbar;
	// 高德地图
	private AMap aMap;// 地图
	private MyLocationStyle myLocationStyle;// 定位图层
	private boolean mCloudTag = false, myFlag = true;
	private LatLng mGetLatLng;// 用户位置
	private int chickFlag = 0;
	private String userTel, realname, bikePZH, privateKey = AppComm.Key;
	String myDepoistM, myBalanceM;
	private Map<String, String> map = null;
	private List<Map.Entry<String, String>> mapList = null;
	private String differentTime, sign32, subString, mapSort, userDataURL, mResult, endResult, mMessage;
	long time;
	private double balance, mDeposit;

	/**
	 * 押金余额接口
	 */
	private void limitsOfScan() {
		pb_homeProgressbar.setVisibility(View.VISIBLE);
		userDataURL = HttpURL.URL_USERDATA + "?userid=" + userTel;
		// Seconds, not milliseconds. The same value goes into the signed string and the ts header,
		// so both must come from this one reading. The error toast asks the user to check the
		// phone clock because this time is signed.
		time = System.currentTimeMillis() / 1000;
		differentTime = String.valueOf(time);
		map = new HashMap<String, String>();
		map.put("userid", userTel);
		map.put("ts", differentTime);
		map.put("uid", "110");
		mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		// Entries are sorted by key so the signed string always lists them in the same order; with
		// these keys it comes out as ts, uid, userid. Changing the order changes the signature.
		Collections.sort(mapList, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> mapping1, Map.Entry<String, String> mapping2) {
				return mapping1.getKey().compareTo(mapping2.getKey());
			}
		});
		// Example with userid=u1 and ts=100: the loop builds "ts=100&uid=110&userid=u1&". The cut
		// below drops the trailing '&'. The map always holds three entries, so the string is never
		// empty when it is cut.
		String mapAll = "";
		for (Map.Entry<String, String> mapping : mapList) {
			mapSort = mapping.getKey() + "=" + mapping.getValue();
			String element = mapSort + "&";
			mapAll = mapAll + element;
		}
		subString = mapAll.substring(0, mapAll.length() - 1);
		// The private key is appended with no separator, and the MD5 of the whole string is sent
		// as the sign header.
		String all = subString + privateKey;
		sign32 = MyMD5.md5(all);
		RequestParams params = new RequestParams();
		params.addHeader("sign", sign32);
		params.addHeader("ts", differentTime);
		params.addHeader("uid", "110");
		// 8-second timeout. The 1000 ms cache expiry lets a repeat of the same GET within a second
		// be answered from cache.
		HttpUtils mUtils = new HttpUtils(8 * 1000);
		mUtils.configCurrentHttpCacheExpiry(1000);// 缓存
		mUtils.send(HttpRequest.HttpMethod.GET, userDataURL, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				pb_homeProgressbar.setVisibility(View.GONE);
				// Reset on both success and failure, so the scan button accepts a tap again once
				// the lookup ends.
				chickFlag = 0;
				Toast.makeText(NearByActivity.this, "请求失败,请检查网络！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				pb_homeProgressbar.setVisibility(View.GONE);
				chickFlag = 0;
				// Only a body containing "Balance" is read as the user record. Any other body is
				// treated as an error object carrying Message.
				if (!arg0.result.equals(null) && arg0.result.contains("Balance")) {
					try {
						JSONObject mObject = new JSONObject(arg0.result);
						balance = mObject.optDouble("Balance");// 余额
						mDeposit = mObject.optDouble("Deposit");// 押金
						LogUtils.i("yajinyajinyajin======" + mDeposit);
						LogUtils.i("yajinyajinyajinbalance======" + balance);
						PreferenceUtil.getInstance(getApplicationContext()).setString("mBalanceMoney", balance + "");// 余额
						PreferenceUtil.getInstance(getApplicationContext()).setString("mDepositMoney", mDeposit + "");// 押金
						String mCardNumber = mObject.optString("CardNumber");// 卡ID
						String mFullName = mObject.optString("FullName");// 用户姓名
						// optString gives "" for a missing key and "null" for a JSON null. Both
						// mean no card on file, so the user is sent to real-name registration.
						if (!mCardNumber.equals("") && mCardNumber != null && !mCardNumber.equals("null")) {
							PreferenceUtil.getInstance(getApplicationContext()).setString("mFullName", mFullName);
							PreferenceUtil.getInstance(getApplicationContext()).setUserCARID(mCardNumber);
							// A balance below 1 forces a recharge before any scan.
							if (balance < 1) {
								CommonUtil.gotoActivity(NearByActivity.this, AliPayRechargeCustomActivity.class, false);
							} else {
								Intent intent = new Intent(NearByActivity.this, CaptureActivity.class);
								// Request code 0 marks the rental scan. The coupon path starts the
								// same scanner with 333.
								startActivityForResult(intent, 0);
							}
						} else {
							CommonUtil.gotoActivity(NearByActivity.this, RealNameActivity.class, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						// A body with backslashes is taken as escaped JSON wrapped in quotes.
						// Stripping every backslash and then the first and last character turns
						// "{\"Message\":\"x\"}" into {"Message":"x"}.
						if (arg0.result.contains("\\")) {
							mResult = arg0.result.replace("\\", "");
							endResult = mResult.substring(1, mResult.length() - 1);
							JSONObject eObject = new JSONObject(endResult);
							mMessage = eObject.optString("Message");
							Toast.makeText(NearByActivity.this, mMessage + "请检查手机是否为当前时间并重试！", Toast.LENGTH_SHORT).show();
						} else {
							JSONObject mmmObject = new JSONObject(arg0.result);
							mMessage = mmmObject.optString("Message");
							Toast.makeText(NearByActivity.this, mMessage, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 押金余额接口
	 */
	private void limitsOfScanCoupon() {
		// Same signed lookup and branching as limitsOfScan, without the tip dialog. Only the
		// request code of the scan differs.
		pb_homeProgressbar.setVisibility(View.VISIBLE);
		userDataURL = HttpURL.URL_USERDATA + "?userid=" + userTel;
		time = System.currentTimeMillis() / 1000;
		differentTime = String.valueOf(time);
		map = new HashMap<String, String>();
		map.put("userid", userTel);
		map.put("ts", differentTime);
		map.put("uid", "110");
		mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		Collections.sort(mapList, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> mapping1, Map.Entry<String, String> mapping2) {
				return mapping1.getKey().compareTo(mapping2.getKey());
			}
		});
		String mapAll = "";
		for (Map.Entry<String, String> mapping : mapList) {
			mapSort = mapping.getKey() + "=" + mapping.getValue();
			String element = mapSort + "&";
			mapAll = mapAll + element;
		}
		subString = mapAll.substring(0, mapAll.length() - 1);
		String all = subString + privateKey;
		sign32 = MyMD5.md5(all);
		RequestParams params = new RequestParams();
		params.addHeader("sign", sign32);
		params.addHeader("ts", differentTime);
		params.addHeader("uid", "110");
		HttpUtils mUtils = new HttpUtils(8 * 1000);
		mUtils.configCurrentHttpCacheExpiry(1000);// 缓存
		mUtils.send(HttpRequest.HttpMethod.GET, userDataURL, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				pb_homeProgressbar.setVisibility(View.GONE);
				chickFlag = 0;
				Toast.makeText(NearByActivity.this, "请求失败,请检查网络！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				pb_homeProgressbar.setVisibility(View.GONE);
				chickFlag = 0;
				if (!arg0.result.equals(null) && arg0.result.contains("Balance")) {
					try {
						JSONObject mObject = new JSONObject(arg0.result);
						balance = mObject.optDouble("Balance");// 余额
						mDeposit = mObject.optDouble("Deposit");// 押金
						PreferenceUtil.getInstance(getApplicationContext()).setString("mBalanceMoney", balance + "");// 余额
						PreferenceUtil.getInstance(getApplicationContext()).setString("mDepositMoney", mDeposit + "");// 押金
						String mCardNumber = mObject.optString("CardNumber");// 卡ID
						String mFullName = mObject.optString("FullName");// 用户姓名
						if (!mCardNumber.equals("") && mCardNumber != null && !mCardNumber.equals("null")) {
							PreferenceUtil.getInstance(getApplicationContext()).setString("mFullName", mFullName);
							PreferenceUtil.getInstance(getApplicationContext()).setUserCARID(mCardNumber);
							if (balance < 1) {
								CommonUtil.gotoActivity(NearByActivity.this, AliPayRechargeCustomActivity.class, false);
							} else {
								Intent intent = new Intent(NearByActivity.this, CaptureActivity.class);
								// 333 lets the result handler tell a coupon scan from a rental
								// scan.
								startActivityForResult(intent, 333);
							}
						} else {
							CommonUtil.gotoActivity(NearByActivity.this, RealNameActivity.class, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						if (arg0.result.contains("\\")) {
							mResult = arg0.result.replace("\\", "");
							endResult = mResult.substring(1, mResult.length() - 1);
							JSONObject eObject = new JSONObject(endResult);
							mMessage = eObject.optString("Message");
							Toast.makeText(NearByActivity.this, mMessage + "请检查手机是否为当前时间并重试！", Toast.LENGTH_SHORT).show();
						} else {
							JSONObject mmmObject = new JSONObject(arg0.result);
							mMessage = mmmObject.optString("Message");
							Toast.makeText(NearByActivity.this, mMessage, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 初始化
	 */
	private void initNearBy() {
		imgScan = (ImageView) findViewById(R.id.img_scan_twoceode);
		tvDis = (TextView) findViewById(R.id.tv_nearby_dis);
		tvMySBH = (TextView) findViewById(R.id.tv_nearby_mysbh);
		tvAddress = (TextView) findViewById(R.id.tv_nearby_address);
		tvMSBH = (TextView) findViewById(R.id.tv_nearby_bike_sbh);
		tvNearbyOrder = (TextView) findViewById(R.id.tv_nearby_order);
		imgRefresh = (ImageView) findViewById(R.id.img_refresh);
		imgHelp = (ImageView) findViewById(R.id.img_help);
		imgLoaction = (ImageView) findViewById(R.id.img_location);
		imgreport = (ImageView) findViewById(R.id.img_report);
		tvNearbyOrder.setOnClickListener(this);
		imgreport.setOnClickListener(this);
		imgLoaction.setOnClickListener(this);
		imgScan.setOnClickListener(this);
		imgRefresh.setOnClickListener(this);
		imgHelp.setOnClickListener(this);
	}

	/**
	 * 扫码前的提示框
	 */
	private void showNormalDialog() {
		final AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
		normalDialog.setTitle("小提示");
		normalDialog.setMessage("年卡客户单次骑行2小时内免费，超出部分正常收费");
		normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is set before the lookup starts, so further taps on the scan button are
				// ignored until a callback resets it.
				chickFlag = 1;
				limitsOfScan();// 查询
			}
		});

		normalDialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// 显示
		normalDialog.show();
	}

	private void showCouponDialog(String code) {
		final AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
		normalDialog.setTitle("小提示");
		normalDialog.setMessage(code);
		normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		normalDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_scan_twoceode:// 扫码按钮
			/********* 押金与余额接口 ********/
			getDepositData();// 获取地区押金
			userTel = PreferenceUtil.getInstance(this).getUserTel("");
			if (!userTel.equals("")) {
				// Only proceeds while chickFlag is 0, i.e. no balance lookup is in flight.
				if (chickFlag == 0)// 防连点
				{
					showNormalDialog();
				}
			} else {
				Toast.makeText(this, "您未登录，请先登录！", Toast.LENGTH_SHORT).show();
				CommonUtil.gotoActivity(this, LoginActivity.class, false);
			}
			break;
		case R.id.img_help:// 帮助
			CommonUtil.gotoActivity(this, UserGuideActivity.class, false);
			break;
		case R.id.img_refresh:// 刷新
			MyApplication.myPolyLines.clear();
			// The polyline list is cleared together with the map. Passing true keeps the
			// my-location layer while removing markers and overlays.
			aMap.clear(true);
			// clear removed every marker, so the center marker must be added again.
			addMarkerInScreenCenter();
			showProgressDialog();
			getCloudsData(mGetLatLng);
			searchByBound();
			mCloudTag = false;
			linMap.setVisibility(View.GONE);
			break;
		case R.id.img_location:// 定位
			MyApplication.myPolyLines.clear();
			aMap.clear(true);
			addMarkerInScreenCenter();
			showProgressDialog();
			getCloudsData(mGetLatLng);// 云图
			mCloudTag = false;
			myFlag = true;
			linMap.setVisibility(View.GONE);
			// 定位蓝点
			aMap.setMyLocationEnabled(true);// 显示定位蓝点
			myLocationStyle = new MyLocationStyle();
			aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
			myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.my_gps_location));// 设置小蓝点的图标
			myLocationStyle.strokeColor(STROKE_COLOR);// 设置圆形的边框颜色
			myLocationStyle.strokeWidth(5);// 设置圆形的边框粗细
			myLocationStyle.radiusFillColor(FILL_COLOR);// 设置圆形的填充颜色
			aMap.setMyLocationStyle(myLocationStyle.myLocationType(1));// 设置定位的类型为定位模式
			break;
		case R.id.img_report:// 举报
			Toast.makeText(this, "暂未开通该功能！", Toast.LENGTH_SHORT).show();
			break;
		case R.id.tv_nearby_order:// 下单
			userTel = PreferenceUtil.getInstance(this).getUserTel("");
			realname = PreferenceUtil.getInstance(this).getString("mFullName", "");
			myDepoistM = PreferenceUtil.getInstance(this).getString("mDepositMoney", "");// 押金
			LogUtils.i("押金押金押金======================" + myDepoistM);
			myBalanceM = PreferenceUtil.getInstance(this).getString("mBalanceMoney", "");// 余额
			if (userTel != null && !userTel.equals("")) {
				// A stored name of "" or "null" counts as not registered.
				if (realname.equals("") || realname == null || realname.equals("null")) {
					CommonUtil.gotoActivity(this, RealNameActivity.class, false);
				} else if (myBalanceM.equals("") || myBalanceM == null || !(Double.valueOf(myBalanceM) >= 1)) {
					CommonUtil.gotoActivity(this, AliPayRechargeCustomActivity.class, false);
				} else {
					orderCommint();
				}
			} else {
				Toast.makeText(this, "您未登录，请先登录！", Toast.LENGTH_SHORT).show();
				CommonUtil.gotoActivity(this, LoginActivity.class, false);
			}
			break;
		case R.id.tv_nearby_order_cancel:// 取消订单
			cancelOrder();
			break;
		case R.id.img_end_of_cycling:// 结束骑行
			endCycling();
			break;
		case R.id.tv_RingFindBike:// 铃声寻车
			ringBike();
			break;
		case R.id.lin_hand_bikelock_m:// 手动关锁
			Intent mClose = new Intent(NearByActivity.this, HandCloseLockActivity.class);
			mClose.putExtra("mClose", tvBikePZHM.getText().toString().trim());
			startActivity(mClose);
			break;
		case R.id.img_bike_fault:// 车辆故障提交
			Intent resultIntent = new Intent(NearByActivity.this, GetBikeFaultActivity.class);
			resultIntent.putExtra("bikeFaultPZH", bikePZH);
			startActivity(resultIntent);
			break;
		case R.id.img_scan_coupon:// 扫码领券
			/********* 押金与余额接口 ********/
			getDepositData();// 获取地区押金
			userTel = PreferenceUtil.getInstance(this).getUserTel("");
			if (!userTel.equals("")) {
				if (chickFlag == 0)// 防连点
				{
					limitsOfScanCoupon();// 除去租车的扫码
				}
			} else {
				Toast.makeText(this, "您未登录，请先登录！", Toast.LENGTH_SHORT).show();
				CommonUtil.gotoActivity(this, LoginActivity.class, false);
			}
			break;
		case R.id.home_service:// 客服电话
			Uri uri = Uri.parse("tel:4000000000");
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
		default:
			break;
		}
	}

}
