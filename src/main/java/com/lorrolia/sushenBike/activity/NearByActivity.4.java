package com.lorrolia.sushenBike.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.cloud.CloudSearch;
import com.amap.api.services.route.RouteSearch;
import com.lorrolia.sushenBike.MyApplication;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

public class NearByActivity extends BaseActivity implements View.OnClickListener,
		AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
		RouteSearch.OnRouteSearchListener, AMap.OnMapClickListener, AMap.OnMyLocationChangeListener,
		CloudSearch.OnCloudSearchListener {
	private AMap aMap;
	private ImageView imgLoaction, imgScan, imgHelp, imgreport, imgRefresh,
			scan_coupon, img_bike_fault, end_of_cycling;


	private LinearLayout linMyOrder, linMap, linHand, lin_psw;

	private RelativeLayout relativeLayout;

	private TextView tvState, tvBikePZHM, car_number_nearby,
			password_nearby1, password_nearby2, password_nearby3,
			password_nearby4, tv_scan_coupon,tv_bike_fault;

	private LatLng mGetLatLng;

	private String myGetScanResult;

	private String scanResult; 



	private String lockURL, lockOpenOrClose;

	private boolean mCloudTag = false;
	private String handLock;


	private String diffTime;

	private String mResult, endResult;

	private String privateKey = AppComm.Key;

	private Map<String, String> map = null;

	private List<Map.Entry<String, String>> mapList = null;

	private String mapTSort, subStr, mSign32,mMessage;

	private boolean mycancelTag = false;

	private boolean myNewRouteOut = false;

	private boolean openTag = false;
	int minuteKeep = 0, secondKeep = 0;

	private String password1, password2, password3, password4, bikePZH;
	private Timer pswTimer;
    Timer timerKeep;
    TimerTask timerTaskKeep;
	public static Timer timer;
	public static TimerTask timerTask;
    long mOpenTime, mTime;
	private String userTel;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 处理扫描结果（在界面上显示）
		if (requestCode == 0 && resultCode == RESULT_OK) {
			scanResult = data.getExtras().getString("result");

			if (scanResult.length() < 3) {
				Toast.makeText(NearByActivity.this, "扫码错误，请重试！",
						Toast.LENGTH_SHORT).show();
				return;
			} else if (scanResult.contains("=")) {
				myGetScanResult = scanResult.split("=")[1];
			} else {
				myGetScanResult = scanResult;
			}

			String chargeLockURL = HttpURL.URL_MECHANICALLOCK + "?deviceno="
					+ myGetScanResult;
			HttpUtils chargeUtils = new HttpUtils();
			chargeUtils.send(HttpRequest.HttpMethod.GET, chargeLockURL,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							// 网络请求失败
							Toast.makeText(NearByActivity.this, "请求失败,请检查网络！",
									Toast.LENGTH_SHORT).show();

						}

						@Override
						public void onSuccess(ResponseInfo<String> arg0) {
							// 网络请求成功
							if (!arg0.result.equals(null)
									&& arg0.result.contains("true")) {
								// 机械锁
								AlertDialog.Builder normalDialog1 = new AlertDialog.Builder(
										NearByActivity.this);
								normalDialog1.setTitle("小提示");
								normalDialog1
										.setMessage("该车为机械锁，请手动输入单车编号开锁");
								normalDialog1.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										});
								normalDialog1.show();
							} else if (!arg0.result.equals(null)
									&& arg0.result.contains("false")) {
								lockOpenOrClose = "/Onlock";
								lockURL = HttpURL.URL_LOCK + lockOpenOrClose
										+ "?userid=" + userTel + "&deviceno="
										+ myGetScanResult + "&Lon="
										+ MyApplication.Longitude + "&Lat="
										+ MyApplication.Latitude;

								mTime = System.currentTimeMillis() / 1000;
								diffTime = String.valueOf(mTime);
								map = new HashMap<String, String>();
								map.put("userid", userTel);
								map.put("deviceno", myGetScanResult);
								map.put("ts", diffTime);
								map.put("uid", "110");

								mapList = new ArrayList<Map.Entry<String, String>>(
										map.entrySet());
								Collections.sort(mapList,
										new Comparator<Map.Entry<String, String>>() {
											public int compare(
													Map.Entry<String, String> mapping1,
													Map.Entry<String, String> mapping2) {
												return mapping1.getKey()
														.compareTo(
																mapping2
																		.getKey());
											}
										});

								String elementNameValue = "";
								String mapSum = "";
								for (Map.Entry<String, String> mapping : mapList) {
									mapTSort = mapping.getKey() + "="
											+ mapping.getValue();
									elementNameValue = mapTSort + "&";

									mapSum = mapSum + elementNameValue;
								}
								subStr = mapSum.substring(0, mapSum.length() - 1);
								String mAll = subStr + privateKey;

								mSign32 = MyMD5.md5(mAll);

								RequestParams params = new RequestParams();
								params.addHeader("sign", mSign32);
								params.addHeader("ts", diffTime);
								params.addHeader("uid", "110");
								
								HttpUtils mUtils = new HttpUtils();
								mUtils.configTimeout(5000);//设置连接超时时间
								mUtils.configSoTimeout(5000);//设置响应超时时间	
								mUtils.configCurrentHttpCacheExpiry(1000);
								mUtils.configRequestRetryCount(0);
								mUtils.send(HttpRequest.HttpMethod.GET, lockURL, params,
										new RequestCallBack<String>() {

											@Override
											public void onFailure(
													HttpException arg0,
													String arg1) {
												Toast.makeText(
														NearByActivity.this,
														"请求失败,请检查网络！",
														Toast.LENGTH_SHORT).show();
											}

											@Override
											public void onSuccess(
													ResponseInfo<String> arg0) {
												if (!arg0.result.equals(null)
														&& arg0.result
																.contains("0037")
														&& arg0.result
																.contains("true")
														&& arg0.result
																.contains("成功")) {

													try {
														JSONObject mObject = new JSONObject(
																arg0.result);
														mMessage = mObject.optString("Message");
														openTag = true;

														PreferenceUtil
																.getInstance(
																		NearByActivity.this)
																.setBoolean(
																		"openTag",
																		true);
														PreferenceUtil
																.getInstance(
																		NearByActivity.this)
																.setBoolean(
																		"machineLock",
																		false);

														mOpenTime = System
																.currentTimeMillis() / 1000;
														PreferenceUtil
																.getInstance(
																		NearByActivity.this)
																.setLong(
																		"mOpenTime",
																		mOpenTime);
														PreferenceUtil
																.getInstance(
																		NearByActivity.this)
																.setString(
																		"myBIkePZH",
																		myGetScanResult);
														PreferenceUtil
																.getInstance(
																		NearByActivity.this)
																.setString(
																		"disposeText",
																		"正在用车");

														tvState.setText("正在用车");
														linHand
																.setVisibility(View.VISIBLE);

														tvBikePZHM
																.setText(myGetScanResult);
														if (timerKeep != null) {
															timerKeep.cancel();
															timerKeep = null;
														}
														if (timerTaskKeep != null) {
															timerTaskKeep = null;
														}

														
														minuteKeep = 0;
														secondKeep = 0;
														myKeepTime();
														MyApplication.myPolyLines
																.clear();

														if (timer != null) {
															timer.cancel();
															timer = null;
														}
														if (timerTask != null) {
															timerTask = null;
														}

														// 清除所有的标记物，随后在屏幕中心重新添加一个marker
														imgRefresh
																.setVisibility(View.VISIBLE);
														imgLoaction
																.setVisibility(View.VISIBLE);
														linMyOrder
																.setVisibility(View.GONE);
														linMap
																.setVisibility(View.GONE);
														imgScan
																.setVisibility(View.GONE);
														end_of_cycling
																.setVisibility(View.GONE);
														aMap.clear(true);

														addMarkerInScreenCenter();
														showProgressDialog();
														mCloudTag = false;
														mycancelTag = false;
														myNewRouteOut = false;
														PreferenceUtil
																.getInstance(
																		NearByActivity.this)
																.setBoolean(
																		"myCountDownTag",
																		true);

														getCloudsData(mGetLatLng);
														CommonUtil
																.gotoActivity(
																		NearByActivity.this,
																		com.lorrolia.sushenBike.activity.GetRidingRecordActivity.class,
																		false);
													} catch (JSONException e) {
														e.printStackTrace();
													}
												} else if (arg0.result
														.contains("XXX")) { // 该车为机械锁，请手动输入单车编号开锁
													Toast.makeText(
															NearByActivity.this,
															"该车为机械锁，请手动输入单车编号开锁",
															Toast.LENGTH_SHORT)
															.show();
												} else if (arg0.result
														.contains("true")
														&& arg0.result
																.contains("JX")) {
													try {
														PreferenceUtil
																.getInstance(
																		NearByActivity.this)
																.setBoolean(
																		"machineLock",
																		true);
														JSONObject mPasswordObject = new JSONObject(
																arg0.result);

														String pswMessage = mPasswordObject
																.optString(
																		"Message")
																.trim();
														if (pswMessage.length() == 4) {

															String[] password = pswMessage
																	.split("");
															lin_psw
																	.setVisibility(View.VISIBLE);
															openTag = true;
															PreferenceUtil
																	.getInstance(
																			NearByActivity.this)
																	.setBoolean(
																			"openTag",
																			true);

															car_number_nearby
																	.setText(myGetScanResult);
															bikePZH = myGetScanResult;
															PreferenceUtil
																	.getInstance(
																			NearByActivity.this)
																	.setString(
																			"myBIkePZH",
																			myGetScanResult);
															pswTimer = new Timer();
															pswTimer
																	.schedule(
																			timerTaskPsw,
																			1000,
																			1000);
															imgScan
																	.setVisibility(View.GONE);
															relativeLayout
																	.setVisibility(View.GONE);
															imgRefresh
																	.setVisibility(View.GONE);
															imgLoaction
																	.setVisibility(View.GONE);
															scan_coupon
																	.setVisibility(View.GONE);
															tv_scan_coupon
																	.setVisibility(View.GONE);
															imgreport
																	.setVisibility(View.GONE);
															imgHelp
																	.setVisibility(View.GONE);
															img_bike_fault
																	.setVisibility(View.VISIBLE);
															tv_bike_fault
																	.setVisibility(View.VISIBLE);
															end_of_cycling
																	.setVisibility(View.VISIBLE);

															password1 = password[1];
															password2 = password[2];
															password3 = password[3];
															password4 = password[4];

															password_nearby1
																	.setText(password1);
															password_nearby2
																	.setText(password2);
															password_nearby3
																	.setText(password3);
															password_nearby4
																	.setText(password4);

														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
												else { // 其他错误
													
														try {
															if (arg0.result.contains("\\")) {
																mResult = arg0.result.replace("\\", "");
																endResult = mResult.substring(1, mResult.length() - 1);
																JSONObject eObject = new JSONObject(endResult);
																mMessage = eObject.optString("Message");
																
															} else if (arg0.result.contains("BalanceF")) {
																CommonUtil.gotoActivity( NearByActivity.this,
																		AliPayRechargeCustomActivity.class, false);
															}else{
																JSONObject eObject = new JSONObject(arg0.result);
																mMessage = eObject.optString("Message");
																Toast.makeText(NearByActivity.this, mMessage, Toast.LENGTH_SHORT).show();
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
												}
											}

										});

							}
						}
					});
		} else if (requestCode == 333 && resultCode == RESULT_OK) {
			// 免费赠送免押金月卡券码扫描
			String scanMonthResult = data.getExtras().getString("result");
			String monthCouponURL = HttpURL.URL_GETMONTHCOUPON + "?username="
					+ userTel + "&monthCardNumber=" + scanMonthResult;
			HttpUtils mUtils = new HttpUtils(1000 * 8);
			mUtils.configCurrentHttpCacheExpiry(1000);
			mUtils.send(HttpRequest.HttpMethod.GET, monthCouponURL,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {

						}

						@Override
						public void onSuccess(ResponseInfo<String> arg0) {
							if (!arg0.result.equals(null)) {

								try {
									JSONObject mCouponObject = new JSONObject(
											arg0.result);
									mCouponObject.optString("Code");

									String couponMessage = mCouponObject
											.optString("Message");
									showCouponDialog(couponMessage);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}
					});
		
		} else if (requestCode == 0 && resultCode == 123456) {
			
				// 处理异常开锁：也就是手动输入单车后，直接打开
				handLock = data.getExtras().getString("result");
			
				lockOpenOrClose = "/Onlock";
				lockURL = HttpURL.URL_LOCK + lockOpenOrClose + "?userid="
						+ userTel + "&deviceno=" + handLock + "&Lon="
						+ MyApplication.Longitude + "&Lat="
						+ MyApplication.Latitude;

				mTime = System.currentTimeMillis() / 1000;
				diffTime = String.valueOf(mTime);
				map = new HashMap<String, String>();
				map.put("userid", userTel);
				map.put("deviceno", handLock);
				map.put("ts", diffTime);
				map.put("uid", "110");

				mapList = new ArrayList<Map.Entry<String, String>>(
						map.entrySet());
				Collections.sort(mapList,
						new Comparator<Map.Entry<String, String>>() {
							public int compare(
									Map.Entry<String, String> mapping1,
									Map.Entry<String, String> mapping2) {
								return mapping1.getKey().compareTo(
										mapping2.getKey());
							}
						});

				String elementNameValue = "";
				String mapSum = "";
				for (Map.Entry<String, String> mapping : mapList) {
					mapTSort = mapping.getKey() + "=" + mapping.getValue();
					elementNameValue = mapTSort + "&";

					mapSum = mapSum + elementNameValue;
				}
				subStr = mapSum.substring(0, mapSum.length() - 1);
				String mAll = subStr + privateKey;

				mSign32 = MyMD5.md5(mAll);

				RequestParams params = new RequestParams();
				params.addHeader("sign", mSign32);
				params.addHeader("ts", diffTime);
				params.addHeader("uid", "110");

				HttpUtils mUtils = new HttpUtils();
				mUtils.configTimeout(5000);//设置连接超时时间
				mUtils.configSoTimeout(5000);//设置响应超时时间	
				mUtils.configCurrentHttpCacheExpiry(1000);
				mUtils.configRequestRetryCount(0);
				mUtils.send(HttpRequest.HttpMethod.GET, lockURL, params,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException arg0,
									String arg1) {
								Toast.makeText(NearByActivity.this,
										"请求失败,请检查网络！", Toast.LENGTH_SHORT)
										.show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> arg0) {
								if (!arg0.result.equals(null)
										&& arg0.result.contains("0037")
										&& arg0.result.contains("true")
										&& arg0.result.contains("成功")) {

									try {
										JSONObject mObject = new JSONObject(
												arg0.result);
										mMessage = mObject.optString("Message");
										openTag = true;

										PreferenceUtil
												.getInstance(
														NearByActivity.this)
												.setBoolean("openTag", true);
										PreferenceUtil
												.getInstance(
														NearByActivity.this)
												.setBoolean("machineLock",
														false);

										mOpenTime = System
												.currentTimeMillis() / 1000;
										PreferenceUtil
												.getInstance(
														NearByActivity.this)
												.setLong("mOpenTime",
														mOpenTime);
										PreferenceUtil
												.getInstance(
														NearByActivity.this)
												.setString("myBIkePZH",
														handLock);
										PreferenceUtil
												.getInstance(
														NearByActivity.this)
												.setString("disposeText",
														"正在用车");

										tvState.setText("正在用车");
										linHand.setVisibility(View.VISIBLE);

										tvBikePZHM.setText(handLock);
										if (timerKeep != null) {
											timerKeep.cancel();
											timerKeep = null;
										}
										if (timerTaskKeep != null) {
											timerTaskKeep = null;
										}
									
										minuteKeep = 0;
										secondKeep = 0;
										myKeepTime();

										MyApplication.myPolyLines.clear();

										if (timer != null) {
											timer.cancel();
											timer = null;
										}
										if (timerTask != null) {
											timerTask = null;
										}

										// 清除所有的标记物，随后在屏幕中心重新添加一个marker
										imgRefresh
												.setVisibility(View.VISIBLE);
										imgLoaction
												.setVisibility(View.VISIBLE);
										linMyOrder.setVisibility(View.GONE);
										linMap.setVisibility(View.GONE);
										imgScan.setVisibility(View.GONE);
										end_of_cycling
												.setVisibility(View.GONE);
										aMap.clear(true);

										addMarkerInScreenCenter();
										showProgressDialog();
										mCloudTag = false;
										mycancelTag = false;
										myNewRouteOut = false;
										PreferenceUtil
												.getInstance(
														NearByActivity.this)
												.setBoolean("myCountDownTag",
														true);

										getCloudsData(mGetLatLng);
										CommonUtil
												.gotoActivity(
														NearByActivity.this,
														com.lorrolia.sushenBike.activity.GetRidingRecordActivity.class,
														false);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else if (arg0.result.contains("XXX")) { // 该车为机械锁，请手动输入单车编号开锁
									Toast.makeText(NearByActivity.this,
											"该车为机械锁，请手动输入单车编号开锁",
											Toast.LENGTH_SHORT).show();
								} else if (arg0.result.contains("true")
										&& arg0.result.contains("JX")) {
									try {
										PreferenceUtil
												.getInstance(
														NearByActivity.this)
												.setBoolean("machineLock",
														true);
										JSONObject mPasswordObject = new JSONObject(
												arg0.result);

										String pswMessage = mPasswordObject
												.optString("Message").trim();
										if (pswMessage.length() == 4) {

											String[] password = pswMessage
													.split("");
											lin_psw
													.setVisibility(View.VISIBLE);
											openTag = true;
											PreferenceUtil
													.getInstance(
															NearByActivity.this)
													.setBoolean("openTag", true);

											car_number_nearby
													.setText(handLock);
											bikePZH = handLock;
											PreferenceUtil
													.getInstance(
															NearByActivity.this)
													.setString("myBIkePZH",
															handLock);
											pswTimer = new Timer();
											pswTimer.schedule(timerTaskPsw,
													1000, 1000);
											imgScan.setVisibility(View.GONE);
											relativeLayout.setVisibility(View.GONE);
											imgRefresh
													.setVisibility(View.GONE);
											imgLoaction
													.setVisibility(View.GONE);
											scan_coupon
													.setVisibility(View.GONE);
											tv_scan_coupon
											.setVisibility(View.GONE);
											imgreport
													.setVisibility(View.GONE);
											imgHelp.setVisibility(View.GONE);
											img_bike_fault
													.setVisibility(View.VISIBLE);
											tv_bike_fault.setVisibility(View.VISIBLE);
											end_of_cycling
													.setVisibility(View.VISIBLE);

											password1 = password[1];
											password2 = password[2];
											password3 = password[3];
											password4 = password[4];

											password_nearby1
													.setText(password1);
											password_nearby2
													.setText(password2);
											password_nearby3
													.setText(password3);
											password_nearby4
													.setText(password4);
											

										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}else { // 其他错误
									
									try {
										if (arg0.result.contains("\\")) {
											mResult = arg0.result.replace("\\", "");
											endResult = mResult.substring(1, mResult.length() - 1);
											JSONObject eObject = new JSONObject(endResult);
											mMessage = eObject.optString("Message");
											
										} else if (arg0.result.contains("BalanceF")) {
											CommonUtil.gotoActivity( NearByActivity.this,
													AliPayRechargeCustomActivity.class, false);
										}else{
											JSONObject eObject = new JSONObject(arg0.result);
											mMessage = eObject.optString("Message");
											Toast.makeText(NearByActivity.this, mMessage, Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

						});

		}
	}

	
}
