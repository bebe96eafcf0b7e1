/*
 * Shows the wallet screen with the balance, the deposit status and the coupon count, each fetched
 * by its own asynchronous GET whose callback writes straight into the views or into
 * PreferenceUtil. onCreate binds the views before any request, and onResume repeats all three
 * requests, so the values refresh whenever the screen comes back. checkDeposit and getDepositData
 * sign their requests the same way: parameters are sorted by key, joined as key=value with &,
 * AppComm.Key is appended and MD5 is taken. That hash goes out as the sign header, along with the
 * same ts and uid values as headers.
 */
package com.lorrolia.sushenBike.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolia.sushenBike.R;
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
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钱包界面：余额、押金与优惠券
 */
public class BalanceActivity extends BaseActivity implements View.OnClickListener {
	private ImageView imgBack;
	double deposit, integral, balance;
	private LinearLayout lin_ride_deposit_top;
	private LinearLayout lin_ride_deposit;
	private LinearLayout lin_ride_discountCoupon;
	private TextView tvBlance;
	private TextView tv_ride_deposit;// 已缴或未缴押金
	private TextView tv_ride_discountCoupon;
	private TextView tv_ride_recharge; // 账户充值
	private TextView tv_wallet_detail;

	String getIURL;// 请求addr

	private String userTel;
	private String userDataURL;
	private String mMessage, endResult, mResult;
	private int mDMoney;
	private String mCMessage, mCDCode;
	private String getCDURL;
	long mTime;
	private String diffTime;// 签名用的时间戳
	private String mSign32;
	private String mDepositStr;// 押金
	private String mBalanceStr;
	private Double mDeposit;
	long time;
	/**
	 * Scratch state for signing, shared by checkDeposit and getDepositData; each method builds it
	 * afresh before use and never reads what the other left behind.
	 */
	private Map<String, String> map = null;
	private List<Map.Entry<String, String>> mapList = null;// 排序好的hashmap
	private String differentTime;// 签名用的时间戳
	private String mapSort;// 排序好的字符串
	private String mapTSort;// 排序1,得到“a=b”格式的字符串
	/**
	 * Appended after the sorted parameter string before hashing; it only enters the MD5 input and
	 * is never placed in a header or URL.
	 */
	private String privateKey = AppComm.Key;
	private String subString; // map转换为string后截取的字符串
	private String subStr;// map转换为string后截取的字符串
	private String sign32; // 签名

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance_new);
		// Must run before the requests, because their callbacks write into the views found here.
		initView();
		userTel = PreferenceUtil.getInstance(this).getUserTel("");// 获取userTel，用于请求地址中
		checkDeposit();// 查询用户数据与余额
		getCouponData();
		getDepositData();

	}

	@Override
	protected void onResume() {

		super.onResume();
		checkDeposit();
		getCouponData();
		getDepositData();
	}

	/**
	 * 获取自定义金额接口
	 */
	private void getDepositData() {
		getCDURL = HttpURL.URL_GETCUSTOMDEPOSIT;
		// Seconds, not milliseconds; the same string goes into the signed map and into the ts
		// header, so the two always match.
		mTime = System.currentTimeMillis() / 1000;
		diffTime = String.valueOf(mTime);
		map = new HashMap<String, String>();
		map.put("ts", diffTime);// 请求时间
		map.put("uid", "110");// 用户id，110
		mapList = new ArrayList<Entry<String, String>>(map.entrySet());
		// Sorting by key gives a fixed order no matter how HashMap iterates; here "ts" sorts
		// before "uid", giving e.g. "ts=1000&uid=110&".
		Collections
				.sort(mapList, new Comparator<Entry<String, String>>() {

					@Override
					public int compare(Entry<String, String> mapping1,
									   Entry<String, String> mapping2) {

						return mapping1.getKey().compareTo(mapping2.getKey());
					}
				});
		// 循环将map转换成字符串
		String mapSum = "";
		for (Entry<String, String> mapping : mapList) {
			mapTSort = mapping.getKey() + "=" + mapping.getValue();
			String element = mapTSort + "&";
			mapSum += element;
		}

		// Drops the trailing "&"; the map always holds two entries, so mapSum is never empty here.
		subStr = mapSum.substring(0, mapSum.length() - 1);
		// 待签名字符串 string + Key
		String mAll = subStr + privateKey;
		// 签名后的字符串
		mSign32 = MyMD5.md5(mAll);

		RequestParams params = new RequestParams();
		params.addHeader("sign", mSign32);
		params.addHeader("ts", diffTime);
		params.addHeader("uid", "110");
		HttpUtils mUtils = new HttpUtils();
		// 5 s connect and socket timeouts and no retries; GET responses are cached for 1 s, so a
		// repeat call within a second may be answered from the cache.
		mUtils.configTimeout(5000);// 设置超时
		mUtils.configSoTimeout(5000);
		mUtils.configCurrentHttpCacheExpiry(1000);
		// 设置重试次数
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpMethod.GET, getCDURL, params,
				new RequestCallBack<String>() {

					// A failure leaves the previously stored mCDCodeDeposit untouched.
					@Override
					public void onFailure(HttpException arg0, String arg1) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {

						// A body without "Code" resets the stored value to an empty string rather
						// than leaving an old one.
						if (arg0.result.equals(null) || !arg0.result.contains("Code")) {
							PreferenceUtil.getInstance(BalanceActivity.this).setString(
									"mCDCodeDeposit", "");
						} else
							try {
								JSONObject mObject = new JSONObject(arg0.result);
								// optInt yields 0 when Code is missing or not numeric, which is
								// then stored as "0".
								mDMoney = mObject.optInt("Code");
								PreferenceUtil.getInstance(BalanceActivity.this).setString(
										"mCDCodeDeposit", "" + mDMoney);

							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
				});
	}

	private void initView() {
		lin_ride_deposit = (LinearLayout) findViewById(R.id.lin_ride_deposit);
		lin_ride_deposit_top = (LinearLayout) findViewById(R.id.lin_ride_deposit_top);
		lin_ride_discountCoupon = (LinearLayout) findViewById(R.id.lin_ride_discountCoupon);
		imgBack = (ImageView) findViewById(R.id.image_back_balance_new);
		tvBlance = (TextView) findViewById(R.id.tv_balance_show_new);
		tv_ride_discountCoupon = (TextView) findViewById(R.id.tv_ride_discountCoupon);
		tv_ride_deposit = (TextView) findViewById(R.id.tv_ride_deposit);
		tv_ride_recharge = (TextView) findViewById(R.id.tv_ride_recharge);
		tv_wallet_detail = (TextView) findViewById(R.id.tv_wallet_detail);
		tv_wallet_detail.setOnClickListener(this);
		lin_ride_deposit.setOnClickListener(this);
		lin_ride_discountCoupon.setOnClickListener(this);
		imgBack.setOnClickListener(this);
		tv_ride_recharge.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_back_balance_new:
				finish();
				break;
			case R.id.tv_wallet_detail:
				CommonUtil.gotoActivity(BalanceActivity.this,
						ExpenseCalendarActivity.class, false);
				break;
			case R.id.tv_ride_recharge:
				// 充值
				getDepositData();
				CommonUtil.gotoActivity(BalanceActivity.this,
						AliPayRechargeCustomActivity.class, false);
				break;
			case R.id.lin_ride_discountCoupon:
				// 跳转我的优惠券界面
				CommonUtil.gotoActivity(BalanceActivity.this,
						CouponActivity.class, false);
				break;
			case R.id.lin_ride_deposit:
				// 跳转押金界面
				CommonUtil.gotoActivity(BalanceActivity.this,
						DepositActivity.class, false);
				break;
		}
	}

	/*
	 * 查询优惠券
	 */
	private void getCouponData() {
		userTel = PreferenceUtil.getInstance(getApplicationContext())
				.getUserTel("");// 获取userTel，用于请求地址中
		// Builds e.g. URL_GETCOUPONDATA?UserId=<tel>&Row=<ItemNumMAX>&Page=1; only the first page
		// is requested.
		getIURL = HttpURL.URL_GETCOUPONDATA + "?UserId=" + userTel
				+ "&Row=" + AppComm.ItemNumMAX + "&Page=1";
		HttpUtils mUtils = new HttpUtils();
		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.send(HttpMethod.GET,
				getIURL, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(BalanceActivity.this, "请求失败,请检查网络！",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {

						// Any body without "rownum" is treated as having no coupons and shows 0.
						if (arg0.result.equals(null) || !arg0.result.contains("rownum")) {
							tv_ride_discountCoupon.setText("0");
						} else
							try {
								// The count shown is the number of elements in the returned array
								// for page 1, which holds at most the rows asked for by Row.
								JSONArray mArray = new JSONArray(arg0.result);
								tv_ride_discountCoupon.setText(mArray.length()
										+ "");
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
				});
	}

	/*
	 * 查询用户数据,查询余额
	 */
	private void checkDeposit() {
		userTel = PreferenceUtil.getInstance(this).getUserTel("");// 获取userTel，用于请求地址中
		userDataURL = HttpURL.URL_USERDATA + "?userid=" + userTel;
		// 签名算法
		time = System.currentTimeMillis() / 1000;
		// Three keys are signed here; sorted, "uid" precedes "userid" because 'i' < 's', so the
		// string is "ts=1000&uid=110&userid=<tel>" before the key is appended.
		differentTime = String.valueOf(time);
		map = new HashMap<String, String>();
		map.put("userid", userTel);// 用户手机号
		map.put("ts", differentTime);// 请求时间
		map.put("uid", "110");// 用户id，110
		mapList = new ArrayList<Entry<String, String>>(map.entrySet());
		Collections
				.sort(mapList, new Comparator<Entry<String, String>>() {

					@Override
					public int compare(Entry<String, String> mapping1,
									   Entry<String, String> mapping2) {
						return mapping1.getKey().compareTo(mapping2.getKey());
					}
				});
		// 循环将map转换成字符串
		String mapAll = "";
		for (Entry<String, String> mapping : mapList) {
			mapSort = mapping.getKey() + "=" + mapping.getValue();
			String element = mapSort + "&";
			mapAll += element;
		}

		subString = mapAll.substring(0, mapAll.length() - 1);
		// 待签名字符串 string + Key
		String all = subString + privateKey;
		// 签名后的字符串
		sign32 = MyMD5.md5(all);

		RequestParams params = new RequestParams();
		params.addHeader("sign", sign32);
		params.addHeader("ts", differentTime);
		params.addHeader("uid", "110");
		// The constructor argument sets an 8 s timeout; the 1 s cache expiry works as in
		// getDepositData.
		HttpUtils mUtils = new HttpUtils(8000);
		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.send(HttpMethod.GET, userDataURL,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {

						// A body without "Balance" is treated as an error message rather than
						// account data.
						if (arg0.result.equals(null) || !arg0.result.contains("Balance")) {

							try {
								// Handles a JSON object sent as an escaped string: removing every
								// backslash and then the first and last characters (the outer
								// quotes) turns "{\"Message\":\"x\"}" into {"Message":"x"}. Only
								// the plain branch below shows a toast.
								if (arg0.result.contains("\\")) {
									mResult = arg0.result.replace("\\", "");
									endResult = mResult.substring(1, mResult.length() - 1);
									JSONObject eObject = new JSONObject(endResult);
									mMessage = eObject.optString("Message");
								} else {
									JSONObject eObject = new JSONObject(arg0.result);
									mMessage = eObject.optString("Message");
									Toast.makeText(BalanceActivity.this, mMessage,
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else
							try {
								JSONObject mObject = new JSONObject(arg0.result);
								// 可用押金
								mDepositStr = mObject.optString("Deposit");
								// 账户余额
								mBalanceStr = mObject.optString("Balance");
								// optDouble yields NaN when Deposit is missing or not numeric; the
								// value is stored through string concatenation, e.g. 299 becomes
								// "299.0" and a missing value becomes "NaN".
								mDeposit = mObject.optDouble("Deposit");
								PreferenceUtil.getInstance(getApplicationContext())
										.setString("mDepositMoney", "" + mDeposit + "");
								tvBlance.setText(mBalanceStr);
								// NaN and zero both fail this test and hide the deposit row; on
								// that path tv_ride_deposit keeps whatever text it had.
								if (mDeposit > 0) {
									tv_ride_deposit.setText("已交");
									lin_ride_deposit_top.setVisibility(View.VISIBLE);
								} else {
									lin_ride_deposit_top
											.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

					}
				});
	}

}
