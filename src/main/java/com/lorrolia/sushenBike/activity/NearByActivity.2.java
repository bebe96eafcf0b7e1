package com.lorrolia.sushenBike.activity;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.amap.api.maps.AMap;
import com.amap.api.services.cloud.CloudSearch;
import com.amap.api.services.route.RouteSearch;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.MyMD5;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lorrolia.sushenBike.utils.TimeStampUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearByActivity extends BaseActivity implements View.OnClickListener, AMap.OnMarkerClickListener,
        AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, RouteSearch.OnRouteSearchListener,
        AMap.OnMapClickListener, AMap.OnMyLocationChangeListener, CloudSearch.OnCloudSearchListener {

	private long exitTime = 0;
	private long mGetTimeNet = 0l;
	private String versionUrl;
	private String versionCurrent;
	private String versionUpdate;
	private String msgMessage;
	private Map<String, String> map = null;
	private List<Map.Entry<String, String>> mapList = null;
	private String getRecordURL;
	private String privateKey = AppComm.Key;
	private String userTel;
	private String subString;
	private String sign32;
	private String mapSort;
	private String timeStr;
	private String mTimeStr;
	private String getBCBURL;
	private String isDeal;
	private String reasonStr;
	private String bikePZH;
	private String deviceNum;

	Timer timerKeep;
	TimerTask timerTaskKeep;
	int minuteKeep = 0;
	int secondKeep = 0;

	private int page = 1;
	private String detailADURL;
	private String kmDetail = "";
	private ImageView imgScan;
	private TextView tvBikePZHM;
	private LinearLayout linHand;
	private TextView tvState;
	private ImageView end_of_cycling;
	long mGetOpenTime, mGetNowTime, mGetDTime;
	private boolean machineLock = false;

	private void getKMActivity1() {
		String getIconURLStr = HttpURL.URL_GETSHOWADTWO;
		HttpUtils mUtils = new HttpUtils();
		mUtils.send(HttpRequest.HttpMethod.GET, getIconURLStr, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				if (!result.result.equals(null)) {
					try {
						JSONArray mArray = new JSONArray(result.result);
						// Only the first element's image and url are used. An empty array throws
						// JSONException, which is caught.
						JSONObject mObject = (JSONObject) mArray.get(0);
						kmDetail = mObject.optString("image");
						detailADURL = mObject.optString("url");
						getKMActivity();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(NearByActivity.this, "successBUTnull", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void checkUpdate() {
		versionUrl = HttpURL.URL_UPDATE;
		HttpUtils mUtils = new HttpUtils();
		// 5 s connect and read timeouts, a 1 s cache lifetime and no retries, so a slow check
		// fails quietly without a dialog.
		mUtils.configTimeout(5000);
		mUtils.configSoTimeout(5000);
		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpRequest.HttpMethod.GET, versionUrl, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				if (!result.result.equals(null)) {
					// The body is parsed only when it mentions "Version"; any other body is
					// ignored.
					boolean contains = result.result.contains("Version");
					try {
						if (contains) {
							JSONObject mObj = new JSONObject(result.result);
							versionUpdate = mObj.optString("Version");
							// 获取packagemanager的实例
							PackageManager packageManager = getPackageManager();
							// getPackageName()是你当前类的包名，0代表是获取版本信息
							PackageInfo packInfo;
							try {
								packInfo = packageManager.getPackageInfo(getPackageName(), 0);
								// If the lookup fails, versionCurrent keeps its earlier value
								// (null on the first call), and the comparison below is skipped.
								versionCurrent = packInfo.versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							if (versionCurrent != null && versionUpdate != null) {
								String[] vc = versionCurrent.split("\\.");
								String[] vu = versionUpdate.split("\\.");
								// Compares major, then minor, then patch, and shows the dialog
								// only when the server's version is higher. Both strings need at
								// least three dot-separated numeric parts. A shorter or
								// non-numeric one throws an exception that the JSONException catch
								// does not handle.
								if ((Integer.valueOf(vu[0])) > (Integer.valueOf(vc[0]))) {
									showUpdateDialog();
								} else if (Integer.valueOf(vu[0]) == Integer.valueOf(vc[0])) {
									if ((Integer.valueOf(vu[1])) > (Integer.valueOf(vc[1]))) {
										showUpdateDialog();
									} else if (Integer.valueOf(vu[1]) == Integer.valueOf(vc[1])) {
										if ((Integer.valueOf(vu[2])) > (Integer.valueOf(vc[2]))) {
											showUpdateDialog();
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void showUpdateDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("更新信息");
		dialog.setMessage("有新版本，请更新！");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				intit_getClick();
			}
		});
		dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void intit_getClick() {
		// Opens that store's details page if the store is installed; otherwise falls back to the
		// web page in a browser.
		if (isAvilible(this, "com.tencent.android.qqdownloader")) {
			launchAppDetail(getApplicationContext(), "com.lorrolia.sushenBike", "com.tencent.android.qqdownloader");
		} else {
			Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.lorrolia.sushenBike");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}

	/**
	 * 启动到app详情界面
	 *
	 * @param appPkg
	 *            目标App的包名
	 * @param marketPkg
	 *            应用商店包名 ,如果为""则由系统弹出应用商店列表供用户选择,否则调转到目标市场的应用详情界面，
	 */

	public static void launchAppDetail(Context context, String appPkg, String marketPkg) {
		try {
			// An empty app package returns silently. An empty market package leaves the choice of
			// store to the system.
			if (TextUtils.isEmpty(appPkg))
				return;
			Uri uri = Uri.parse("market://details?id=" + appPkg);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (!TextUtils.isEmpty(marketPkg))
				intent.setPackage(marketPkg);
			// Required because the caller may pass an application context, and starting an
			// activity from a non-activity context needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检测该包名所对应的应用是否存在
	 */
	public static boolean isAvilible(Context context, String packageName) {
		// 获取packagemanager
		final PackageManager packageManager = context.getPackageManager();
		// 获取所有已安装程序的包信息
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		// 用于存储所有已安装程序的包名
		List<String> pName = new ArrayList<String>();
		// 从pinfo中将包名字逐一取出，压入pName list中
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				String versionName = pinfo.get(i).versionName;
				pName.add(pn);
			}
		}
		return pName.contains(packageName);// 判断pName中是否有需要检测的包名
	}

	/**
	 * Reads the hidden checkOpNoThrow method and the OP_POST_NOTIFICATION constant through
	 * reflection. Any reflection failure falls through and returns false.
	 */
	private boolean isNotificationEnabled(Context context) {

		String CHECK_OP_NO_THROW = "checkOpNoThrow";
		String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

		AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		ApplicationInfo appInfo = context.getApplicationInfo();
		String pkg = context.getApplicationContext().getPackageName();
		int uid = appInfo.uid;

		Class appOpsClass = null;
		try {
			appOpsClass = Class.forName(AppOpsManager.class.getName());
			Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
					String.class);
			Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

			// The field is static, so the object passed to get is ignored.
			int value = (int) opPostNotificationValue.get(Integer.class);
			return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void initGPS() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsEnabled) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("GPS");
			dialog.setMessage("请打开GPS");
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// Opens the system location settings. Request code 0 is what onActivityResult
					// would receive.
					startActivityForResult(intent, 0);
				}
			});
			dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
					System.exit(0);
					onDestroy();
				}
			});
			dialog.show();
		}
	}

	private void getRecordInfo() {
		userTel = PreferenceUtil.getInstance(NearByActivity.this).getUserTel("");
		getRecordURL = HttpURL.URL_GETRECORDINFO + "?userid=" + userTel;
		// The timestamp is in seconds, not milliseconds, and the same string is both signed and
		// sent as the "ts" header.
		long recordTime = System.currentTimeMillis() / 1000;
		String recordDiffTime = String.valueOf(recordTime);
		map = new HashMap<String, String>();
		map.put("userid", userTel);
		map.put("ts", recordDiffTime);
		map.put("uid", "110");
		mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		// Keys are sorted by String.compareTo, which puts them in the order ts, uid, userid. The
		// server has to rebuild the same string in the same order for the sign to match.
		Collections.sort(mapList, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> mapping1, Map.Entry<String, String> mapping2) {
				return mapping1.getKey().compareTo(mapping2.getKey());
			}
		});
		// 按键名排序拼接参数，再加私钥做MD5签名
		String mapAll = "";
		for (Map.Entry<String, String> mapping : mapList) {
			mapSort = (String) mapping.getKey() + "=" + (String) mapping.getValue();
			String element = mapSort + "&";
			mapAll = mapAll + element;
		}
		// Drop the trailing "&" left by the loop. For example, ts=100, uid=110 and userid=5 give
		// "ts=100&uid=110&userid=5", and the private key is then appended before MD5. The map
		// always holds three entries, so mapAll is never empty here.
		subString = mapAll.substring(0, mapAll.length() - 1);
		String all = subString + privateKey;
		sign32 = MyMD5.md5(all);

		RequestParams params = new RequestParams();
		// The headers must carry exactly the values that went into the signature. Change a value
		// in one place and not the other, and the sign no longer matches.
		params.addHeader("sign", sign32);
		params.addHeader("ts", recordDiffTime);
		params.addHeader("uid", "110");
		params.addHeader("userid", userTel);
		HttpUtils mUtils = new HttpUtils();
		mUtils.configTimeout(5000);
		mUtils.configSoTimeout(5000);
		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpRequest.HttpMethod.GET, getRecordURL, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				if (!result.result.equals(null) && result.result.contains("status")) {
					try {
						JSONArray mArray = new JSONArray(result.result);
						JSONObject mObject = (JSONObject)mArray.get(0);
						if (mObject.optString("status").equals("1")) {
							timeStr = mObject.optString("startpointtime");
							// Drops the fraction after "." and swaps "T" for a space.
							// "yyyy-MM-ddTHH:mm:ss.fff" becomes "yyyy-MM-dd HH:mm:ss" before it is
							// parsed; the result is then divided by 1000 to get seconds.
							String[] timeStrarr = timeStr.split("\\.");
							mTimeStr = timeStrarr[0].toString().replace("T", " ");
							mGetTimeNet = TimeStampUtil.getMyStringToDate(mTimeStr) / 1000;
							System.out.println(mGetTimeNet);
							// openTag stays true while the server reports an active ride; both
							// no-ride branches reset it to false.
							PreferenceUtil.getInstance(NearByActivity.this).setBoolean("openTag", true);
							machineLock = PreferenceUtil.getInstance(NearByActivity.this).getBoolean("machineLock",
									false);
							// The stored machineLock flag decides whether the end-of-cycling
							// button is shown alongside the riding panel.
							if (machineLock) {
								linHand.setVisibility(View.VISIBLE);
								imgScan.setVisibility(View.GONE);
								end_of_cycling.setVisibility(View.VISIBLE);
							} else {
								linHand.setVisibility(View.VISIBLE);
								imgScan.setVisibility(View.GONE);
								end_of_cycling.setVisibility(View.GONE);
							}
							// Each active-ride check also queries the review status of a
							// hand-closed bike.
							getHandCloseBike();

							bikePZH = mObject.optString("equipmentname");// 设备名称
							tvBikePZHM.setText(bikePZH);
							// A stored open time takes priority. The default is exitTime, which is
							// 0, so a missing or non-positive value falls back to the server's
							// start time.
							mGetOpenTime = PreferenceUtil.getInstance(NearByActivity.this).getLong("mOpenTime",
									exitTime);
							if (mGetOpenTime <= 0l) {
								mGetOpenTime = mGetTimeNet;
							}
							mGetNowTime = System.currentTimeMillis() / 1000;
							// Elapsed seconds. For example, now = 1000 and open = 400 give 600,
							// which is 10 minutes already ridden.
							mGetDTime = mGetNowTime - mGetOpenTime;// 算出已用车的时间间隔（秒）
							String textValue = PreferenceUtil.getInstance(NearByActivity.this).getString("disposeText",
									"正在用车");
							tvState.setText(textValue);

							// Cancel any earlier timer first, so that calling getRecordInfo again
							// never leaves two timers ticking at once.
							if (timerKeep != null) {
								timerKeep.cancel();
								timerKeep = null;
							}
							if (timerTaskKeep != null) {
								timerTaskKeep = null;
							}
							// Seeds the running counter with the seconds already elapsed, so the
							// display continues from there rather than from zero.
							secondKeep = (int) mGetDTime;
							timerTaskKeep = new TimerTask() {
								@Override
								public void run() {
									// TimerTask runs on the timer's own thread, so the tick is
									// posted to handlerKeep as what=888 and the views are not
									// touched from here.
									Message msgKeep = new Message();
									msgKeep.what = 888;
									handlerKeep.sendMessage(msgKeep);
								}
							};
							timerKeep = new Timer();
							// No initial delay, then one tick every 1000 ms.
							timerKeep.schedule(timerTaskKeep, 0, 1000);
						} else {
							linHand.setVisibility(View.GONE);
							end_of_cycling.setVisibility(View.GONE);
							imgScan.setVisibility(View.VISIBLE);
							PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH", "");
							PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH2", "");
							PreferenceUtil.getInstance(NearByActivity.this).setBoolean("openTag", false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (!result.result.equals(null) && result.result.contains("Code")) {
					linHand.setVisibility(View.GONE);
					end_of_cycling.setVisibility(View.GONE);
					imgScan.setVisibility(View.VISIBLE);
					PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH", "");
					PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH2", "");
					PreferenceUtil.getInstance(NearByActivity.this).setBoolean("openTag", false);
				}
			}
		});
	}

	private void getHandCloseBike() {
		userTel = PreferenceUtil.getInstance(NearByActivity.this).getUserTel("");
		// page is never changed here, so this always requests the first page of AppComm.ItemNum
		// rows.
		getBCBURL = HttpURL.URL_GETBIKECALLBACK + "?userid=" + userTel + "&rows=" + AppComm.ItemNum + "&page=" + page;
		HttpUtils mUtils = new HttpUtils();
		mUtils.send(HttpRequest.HttpMethod.GET, getBCBURL, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(NearByActivity.this, "请求失败,请检查网络！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				if (!result.result.equals(null) && result.result.contains("rownum")) {
					try {
						JSONArray mArray = new JSONArray(result.result);
						if (mArray.length() < 0) {
							PreferenceUtil.getInstance(NearByActivity.this).setString("disposeSign", "0");
							PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH", "");
							PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH2", "");
						} else {
							// Only the first record is read. An empty array makes get(0) throw
							// JSONException, which is caught below.
							JSONObject mObject = (JSONObject) mArray.get(0);
							isDeal = mObject.optString("isdeal");
							// isdeal codes: 2 means rejected, 1 means approved, 0 means in
							// progress, and anything else is shown as an abnormal state.
							if (isDeal.equals("2")) {
								isDeal = "审核被拒绝";// 2不成功
								tvState.setText(isDeal);
								PreferenceUtil.getInstance(NearByActivity.this).setString("disposeText", isDeal);
								// On rejection the plate shown is the locally stored one, not a
								// value from this response.
								String bikePZH = PreferenceUtil.getInstance(NearByActivity.this).getString("myBIkePZH",
										"");// 车牌号
								tvBikePZHM.setText(bikePZH);
								reasonStr = mObject.optString("reason");// 不成功原因登记拒绝原因
							} else if (isDeal.equals("1")) {
								isDeal = "审核已通过";// 1成功
								reasonStr = "";
								// Approval ends the ride, so the timer stops, the counters reset
								// and the stored plate numbers are cleared.
								if (timerKeep != null) {
									timerKeep.cancel();
									timerKeep = null;
								}
								if (timerTaskKeep != null) {
									timerTaskKeep = null;
								}
								minuteKeep = 0;
								secondKeep = 0;
								PreferenceUtil.getInstance(NearByActivity.this).setString("disposeSign", "0");
								PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH", "");
								PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH2", "");
							} else if (isDeal.equals("0")) {
								isDeal = "审核处理中";// 0处理中
								tvState.setText(isDeal);
								PreferenceUtil.getInstance(NearByActivity.this).setString("disposeText", isDeal);
								reasonStr = "";
							} else {
								isDeal = "审核状态异常";
								reasonStr = "";
							}
							deviceNum = mObject.optString("qrcodenum");// 设备编号
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Bodies without "rownum" are parsed as a Code/Message object, and the local
					// dispose state and plate numbers are cleared.
					try {
						JSONObject msgObject = new JSONObject(result.result);
						msgObject.optString("Code");
						msgMessage = msgObject.optString("Message");
						PreferenceUtil.getInstance(NearByActivity.this).setString("disposeSign", "0");
						PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH", "");
						PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH2", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}
