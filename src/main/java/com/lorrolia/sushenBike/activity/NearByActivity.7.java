package com.lorrolia.sushenBike.activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.cloud.CloudSearch;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.lorrolia.sushenBike.MyApplication;
import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.amap.AMapUtil;
import com.lorrolia.sushenBike.amap.ToastUtil;
import com.lorrolia.sushenBike.overlay.WalkRouteOverlay;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearByActivity extends BaseActivity implements View.OnClickListener, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, RouteSearch.OnRouteSearchListener, AMap.OnMapClickListener, AMap.OnMyLocationChangeListener, CloudSearch.OnCloudSearchListener {

	private TextView tvMSBH, tvMStandard, tvWStandard, tvDis, tvMySBH, tvAddress;
	private MapView mapView;
	private AMap aMap;
	private String mSign32;
	private double mCLat;
	private double mClon;
	private LatLonPoint mEndPoint;
	private String diffTime;
	private String mCDCode;
	private String mCMessage;
	private String mapTSort;
	private String subStr;
	long mTime;// 获取的当前系统时间
	private String getCSURL;
	long time;
	long timeSave;
	long timeCD;
	long endTime;
	static int minute = -1, second = -1;

	private RouteSearch routeSearch;

	private WalkRouteOverlay rideRouteOverlay;

	private LatLng mGetLatLng;

	private String mSBH, markerLocation;

	private LinearLayout linMap, linMyOrder;
	private TextView tvNearbyOrder, tvMyOrderTime;
	private ImageView imgRefresh, imgLoaction;
	String myDistance;
	private Map<String, String> mDataMap = new HashMap<String, String>();

	private boolean mCloudTag = false;// true,点击了marker,false,刷新了
	private Map<String, String> map = null;
	private List<Map.Entry<String, String>> mapList = null;
	private String privateKey = AppComm.Key;
	private String mTitle;

	private boolean mycancelTag = false, myNewRoute = true, myNewRouteOut = false;

	@Override
	public View getInfoWindow(Marker arg0) {
		// A new view is inflated for every call, so hiding the snippet in render never carries
		// over to the next marker.
		View view = getLayoutInflater().inflate(R.layout.custom_info_window, null);
		render(arg0, view);
		return view;
	}

	/**
	 * 自定义infowinfow窗口
	 */
	public void render(Marker marker, View view) {
		String title = marker.getTitle();
		TextView titleUi = ((TextView) view.findViewById(R.id.title));
		if (title != null) {
			SpannableString titleText = new SpannableString(title);
			titleText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, titleText.length(), 0);
			titleUi.setTextSize(12);
			titleUi.setText(titleText);

		} else {
			titleUi.setText("");
		}
		String snippet = marker.getSnippet();
		TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
		if (snippet != null) {
			SpannableString snippetText = new SpannableString(snippet);
			snippetText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, snippetText.length(), 0);
			snippetUi.setTextSize(12);
			snippetUi.setText(snippetText);
		} else {
			// A null snippet hides its row; a null title keeps an empty row.
			snippetUi.setVisibility(View.GONE);
		}
	}

	@Override
	public void onInfoWindowClick(Marker arg0) {
	}

	/**
	 * 获取收费标准
	 */
	private void getChargeStandard() {
		getCSURL = HttpURL.URL_GETCUSTOMSTANDARD;
		// Seconds, not milliseconds; the same string goes into the signature and the "ts" header,
		// so both must come from this one value.
		mTime = System.currentTimeMillis() / 1000;
		diffTime = String.valueOf(mTime);

		map = new HashMap<String, String>();
		map.put("ts", diffTime);
		map.put("uid", "110");
		// 通过ArrayList构造函数把map.entrySet()转换成list
		mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		// 通过比较器实现比较排序
		Collections.sort(mapList, new Comparator<Map.Entry<String, String>>() {
			public int compare(Map.Entry<String, String> mapping1, Map.Entry<String, String> mapping2) {
				return mapping1.getKey().compareTo(mapping2.getKey());
			}
		});
		// 排序后拼接成 key=value& 形式
		String mapSum = "";
		for (Iterator<Map.Entry<String, String>> iter = mapList.iterator(); iter.hasNext();) {
			Map.Entry<String, String> mapping = iter.next();
			mapTSort = mapping.getKey() + "=" + mapping.getValue();
			String element = mapTSort + "&";
			mapSum = mapSum + element;
		}
		// The map always holds two entries here, so mapSum is never empty when its last character
		// is cut.
		subStr = mapSum.substring(0, mapSum.length() - 1);
		String mAll = subStr + privateKey;
		// Signature: params sorted by key, joined as key=value with '&', trailing '&' cut, private
		// key appended, then MD5. With ts=100 this signs "ts=100&uid=110" plus the key; "ts" sorts
		// before "uid".
		mSign32 = MyMD5.md5(mAll);

		RequestParams params = new RequestParams();
		params.addHeader("sign", mSign32);
		params.addHeader("ts", diffTime);
		params.addHeader("uid", "110");
		HttpUtils mUtils = new HttpUtils();
		// 5-second connect and read timeouts, with no retries.
		mUtils.configTimeout(5000);
		mUtils.configSoTimeout(5000);
		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpMethod.GET, getCSURL, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (!responseInfo.result.equals(null) && responseInfo.result.contains("Code")) {
					try {
						JSONObject mObject = new JSONObject(responseInfo.result);
						mCDCode = mObject.optString("Code");
						mCMessage = mObject.optString("Message");
						PreferenceUtil.getInstance(NearByActivity.this).setString("mCSTANDARD", mCDCode);
						PreferenceUtil.getInstance(NearByActivity.this).setString("mCSMessage", mCMessage);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					PreferenceUtil.getInstance(NearByActivity.this).setString("mCSTANDARD", "以实际为准");
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}
		});

	}

	// 定义了一个marker被点击后的操作
	@SuppressWarnings("deprecation")
	public boolean onMarkerClick(Marker arg0) {
		// The request is asynchronous, so the standard shown below is whatever an earlier response
		// stored, or the default on the first click.
		getChargeStandard();
		mEndPoint = new LatLonPoint(arg0.getPosition().latitude, arg0.getPosition().longitude);
		mCLat = arg0.getPosition().latitude;
		mClon = arg0.getPosition().longitude;
		// While a reservation route is on the map both flags are true, and marker clicks fall
		// through to the map's default handling.
		if (myNewRoute) {
			if (myNewRouteOut) {
				return false;
			}
		}

		// A marker at the user's own longitude is taken to be the user's own marker and gets no
		// route.
		if (mGetLatLng.longitude == mEndPoint.getLongitude()) {
			return false;
		}

		mCloudTag = true;
		mTitle = arg0.getTitle();
		// Placeholder markers carry these titles and have no bike behind them.
		if (mTitle.contains("暂无单车") || mTitle.contains("附近单车")) {
			return false;
		}

		showProgressDialog();
		linMap.setVisibility(View.VISIBLE);
		String mCustomMoney = PreferenceUtil.getInstance(getApplicationContext()).getString("mCSTANDARD", "以实际为主");
		String mCMoneyWord = PreferenceUtil.getInstance(getApplicationContext()).getString("mCSMessage", "以实际为主");
		tvMStandard.setText(mCustomMoney + "元");
		tvWStandard.setText(mCMoneyWord);
		if (mTitle != null) {
			if (!mTitle.equals("null")) {
				Toast.makeText(NearByActivity.this, mTitle, 0).show();
				mSBH = mDataMap.get(mTitle);
			} else {
				Toast.makeText(NearByActivity.this, "请刷新一下！", 0).show();
				return false;
			}
		}
		markerLocation = arg0.getSnippet();
		tvAddress.setText(markerLocation);
		tvMySBH.setText("牌照号：" + mTitle);
		tvNearbyOrder.setText("预约");

		LatLonPoint mGLonPoint = new LatLonPoint(mGetLatLng.latitude, mGetLatLng.longitude);
		RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mGLonPoint, mEndPoint);
		RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault);
		// The result arrives in onWalkRouteSearched, which also dismisses the progress dialog
		// shown above.
		routeSearch.calculateWalkRouteAsyn(query);

		return true;
	}

	@Override
	public void onBusRouteSearched(BusRouteResult arg0, int arg1) {
		System.out.println(arg1 + "///" + arg0);
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult arg0, int arg1) {
		System.out.println(arg0 + "/////" + arg1);

	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
		// With mycancelTag set, the map is cleared and the reservation overlay drawn; setting both
		// route flags then makes onMarkerClick ignore clicks.
		if (mycancelTag) {
			aMap.clear();
			if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
				if (result != null && result.getPaths() != null) {
					if (result.getPaths().size() > 0) {
						WalkRouteResult mWalkResult = result;
						WalkPath ridePath = mWalkResult.getPaths().get(0);

						com.lorrolia.sushenBike.orderbikeoverlay.WalkRouteOverlay rideRouteOverlay = new com.lorrolia.sushenBike.orderbikeoverlay.WalkRouteOverlay(
								this, aMap, ridePath, mWalkResult.getStartPos(), mWalkResult.getTargetPos());
						rideRouteOverlay.removeFromMap();
						rideRouteOverlay.addToMap();
						rideRouteOverlay.setNodeIconVisibility(false);
						myNewRoute = true;
						myNewRouteOut = true;
						PreferenceUtil.getInstance(getApplicationContext()).setBoolean("myNewRoute", myNewRoute);

					} else if (result != null && result.getPaths() == null) {
						ToastUtil.show(NearByActivity.this, R.string.no_result);
					}

				} else {
					ToastUtil.show(NearByActivity.this, R.string.no_result);
				}
			} else {
				ToastUtil.showerror(this.getApplicationContext(), errorCode);
			}
			dissmissProgressDialog();
		} else {
			if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
				if (result != null && result.getPaths() != null) {
					if (result.getPaths().size() > 0) {
						WalkRouteResult mWalkResult = result;
						WalkPath ridePath = mWalkResult.getPaths().get(0);

						// Kept in the field so onMapClick can remove this route later.
						rideRouteOverlay = new WalkRouteOverlay(this, aMap, ridePath, mWalkResult.getStartPos(),
								mWalkResult.getTargetPos());
						rideRouteOverlay.removeFromMap();
						rideRouteOverlay.addToMap();
						rideRouteOverlay.setNodeIconVisibility(false);
						// Distance is in meters and duration in seconds before they are formatted.
						int dis = (int) ridePath.getDistance();
						int dur = (int) ridePath.getDuration();
						String mapTime = AMapUtil.getFriendlyTime(dur);
						myDistance = AMapUtil.getFriendlyLength(dis);
						String desTime = "(" + AMapUtil.getFriendlyLength(dis) + "预计"
								+ AMapUtil.getFriendlyTime(dur) + ")";
						String walkDis = AMapUtil.getFriendlyLength(dur);

						tvDis.setText(myDistance);
						tvMSBH.setText(AMapUtil.getFriendlyTime(dur));
						System.out.println("实际距离=" + desTime.toString() + "直线距离=" + walkDis.toString() + "我想看的时间" + mapTime.toString());

					} else if (result != null && result.getPaths() == null) {
						ToastUtil.show(NearByActivity.this, R.string.no_result);
					}

				} else {
					ToastUtil.show(NearByActivity.this, R.string.no_result);
				}
			} else {
				ToastUtil.showerror(this.getApplicationContext(), errorCode);
			}
			dissmissProgressDialog();
		}

	}

	@Override
	public void onRideRouteSearched(RideRouteResult result, int errorCode) {

	}

	private String urlHPAD, urlDetailHP;
	public static Timer timer;
	public static TimerTask timerTask;
	Timer timerKeep;
	TimerTask timerTaskKeep;

	/**
	 * Only one keep-alive timer runs: it fires at once, then every 1000 ms, and posts what=999
	 * because TimerTask runs off the UI thread.
	 */
	private void myKeepTime() {
		if (timerKeep != null) {
			timerKeep.cancel();
			timerKeep = null;
		}
		if (timerTaskKeep != null) {
			timerTaskKeep = null;
		}
		timerTaskKeep = new TimerTask() {

			@Override
			public void run() {

				Message msgKeep = new Message();
				msgKeep.what = 999;
				handlerKeep.sendMessage(msgKeep);
			}
		};
		timerKeep = new Timer();
		timerKeep.schedule(timerTaskKeep, 0, 1000);// 设定可以执行

	}

	boolean myCountDownTag = true;
	long startTime;

	/**
	 * The timer is static, so the old one is cancelled first; otherwise two timers would tick the
	 * same countdown.
	 */
	private void myCountdown() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask = null;
		}

		myCountDownTag = PreferenceUtil.getInstance(NearByActivity.this).getBoolean("myCountDownTag", true);
		// True means a new reservation: the deadline is now + 900 s (15 min) and is persisted, and
		// the flag goes false so a later call resumes from the stored deadline.
		if (myCountDownTag) {

			timeCD = System.currentTimeMillis() / 1000;
			System.out.println("我是时间戳====》" + time);
			endTime = startTime + 900;
			timeSave = timeCD + 900;
			minute = 15;
			second = 0;
			PreferenceUtil.getInstance(NearByActivity.this).setLong("timeCount", timeSave);
			PreferenceUtil.getInstance(NearByActivity.this).setBoolean("myCountDownTag", false);
			tvMyOrderTime.setText("预约中     保留时间：" + minute + ":" + second);
			// Ticks go through the handler because TimerTask runs on the timer's own thread.
			timerTask = new TimerTask() {
				@Override
				public void run() {

					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			};
			timer = new Timer();
			timer.schedule(timerTask, 0, 1000);// 设定可以执行

		} else {
			long getTime = System.currentTimeMillis() / 1000;
			long timeCount = PreferenceUtil.getInstance(NearByActivity.this).getLong("timeCount", timeSave);
			// Remaining seconds; 125 shows as 2 and 5, since the seconds are not zero-padded.
			long dValue = timeCount - getTime;
			if (dValue > 0) {
				minute = (int) (dValue / 60);
				second = (int) (dValue % 60);
				tvMyOrderTime.setText("预约中     保留时间：" + minute + "∶" + second);
				timerTask = new TimerTask() {
					@Override
					public void run() {

						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
					}
				};
				timer = new Timer();
				timer.schedule(timerTask, 0, 1000);// 设定可以执行
			} else {
				imgRefresh.setVisibility(View.VISIBLE);
				imgLoaction.setVisibility(View.VISIBLE);
				myNewRouteOut = false;
                MyApplication.myPolyLines.clear();
				cancelOrder();
				PreferenceUtil.getInstance(NearByActivity.this).setBoolean("myCountDownTag", true);
				aMap.clear(true);
				addMarkerInScreenCenter();
				showProgressDialog();
				getCloudsData(mGetLatLng);
				mCloudTag = false;
				myNewRoute = false;
				linMap.setVisibility(View.GONE);
				linMyOrder.setVisibility(View.GONE);
			}

		}

	}

	// 地图上单击，取消路径
	@Override
	public void onMapClick(LatLng arg0) {
		// Only after a marker click has passed its checks is there a route and panel to remove.
		if (mCloudTag) {
            MyApplication.myPolyLines.clear();
            rideRouteOverlay.removeFromMap();
			linMap.setVisibility(View.GONE);
			mCloudTag = false;
		}
	}

	@Override
	public void onMyLocationChange(Location location) {
		// 定位回调监听
		if (location != null) {
			Log.e("amap", "onMyLocationChange 定位成功， lat: " + location.getLatitude() + " lon: " + location.getLongitude());
			// Stored in application-wide fields for use outside this activity.
			MyApplication.Latitude = location.getLatitude();
			MyApplication.Longitude = location.getLongitude();
			// AMap puts errorCode, errorInfo and locationType in the location's extras, which can
			// be null.
			Bundle bundle = location.getExtras();
			if (bundle != null) {
				int errorCode = bundle.getInt("errorCode");
				String errorInfo = bundle.getString("errorInfo");
				// 定位类型，可能为GPS WIFI等
				int locationType = bundle.getInt("locationType");

				Log.e("amap", "定位信息， code: " + errorCode + " errorInfo: " + errorInfo + " locationType: " + locationType);

			} else {
				Log.e("amap", "定位信息， bundle is null ");

			}

		} else {
			Log.e("amap", "定位失败");
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Registered in onResume, so the two calls must stay paired; unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		unregisterReceiver(mHomeKeyEventReceiver);
	}

	private boolean aBoolean = false;

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		getData();
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		SharedPreferences spUser = getSharedPreferences("user", 0);
		// A missing "time" reads as 0, so the 10-minute (600000 ms) gap always counts as passed.
		long lastAdTime = spUser.getLong("time", 0);
		if (aBoolean) {
			if (System.currentTimeMillis() - lastAdTime  > 10*60*1000) {
				getShowAD();
			}
		}
	}

	/**
	 * 判断主页广告是否展示 *
	 */
	private void getShowAD() {
		String getShowAD = HttpURL.URL_GETSHOWAD;
		HttpUtils mUtils = new HttpUtils();
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpMethod.GET, getShowAD, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Only a response with this code is parsed; a Message of "1" goes on to fetch the
				// ad.
				if (!responseInfo.result.equals(null) && responseInfo.result.contains("0037")) {
					try {
						JSONObject mObject = new JSONObject(responseInfo.result);
						String showNum = mObject.optString("Message");
						System.out.println(showNum + "-----woshixianshi");
						if (showNum.equals("1")) {
							getHPAD();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}
		});
	}

	/**
	 * 获取主页广告 *
	 */
	private void getHPAD() {
		String getIconURLStr = HttpURL.URL_GETSHOWADONE;
		HttpUtils mUtils = new HttpUtils();
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpMethod.GET, getIconURLStr, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (!responseInfo.result.equals(null)) {
					try {
						JSONArray mArray = new JSONArray(responseInfo.result);
						// An empty array makes get(0) throw a JSONException, which is caught, so
						// no ad opens.
						JSONObject mObject = (JSONObject) mArray.get(0);
						urlHPAD = mObject.optString("image");
						urlDetailHP = mObject.optString("url");

						// The ad opens only when both image and link are present, and this
						// activity then finishes.
						if (!TextUtils.isEmpty(urlHPAD) && !TextUtils.isEmpty(urlDetailHP)) {
							Intent gotoIntent = new Intent(NearByActivity.this, HomePageADActivity.class);
							gotoIntent.putExtra("urlHPAD", urlHPAD);
							gotoIntent.putExtra("urlDetailHP", urlDetailHP);
							startActivity(gotoIntent);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}
		});
	}

}
