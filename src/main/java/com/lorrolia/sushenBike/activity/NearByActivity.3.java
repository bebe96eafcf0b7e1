package com.lorrolia.sushenBike.activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.TranslateAnimation;
import com.amap.api.services.cloud.CloudSearch;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RouteSearch;
import com.lorrolia.sushenBike.MyApplication;
import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lorrolia.sushenBike.utils.TimeStampUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearByActivity extends BaseActivity implements View.OnClickListener, AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, RouteSearch.OnRouteSearchListener, AMap.OnMapClickListener, 
		AMap.OnMyLocationChangeListener, CloudSearch.OnCloudSearchListener {
	private RouteSearch routeSearch;
	private CloudSearch mCloudSearch;
	private MapView mapView;
	private AMap aMap;
	private UiSettings mUiSettings;// 定义一个UiSettings对象 内部控制控件 右键按钮 控件是否显示等等
	 private ImageView imgRefresh;// 刷新按钮
	 private ImageView imgScan, imgLoaction;// 扫一扫,定位
	private LinearLayout linMap, linMyOrder;
	private TextView tvMyOrderCancel;
	private TextView tvMyOrderSBH, tvMyOrderAddr;
	/**
	 * Alpha 0 makes the accuracy circle's border and fill fully transparent.
	 */
	private final static int STROKE_COLOR = Color.argb(0, 3, 145, 255);
	private final static int FILL_COLOR = Color.argb(0, 0, 0, 180);
	private MyLocationStyle myLocationStyle;
	private LatLng mGetLatLng;// 中心点
	private LatLng mGDisLatLng;// 中心点
	private String myCLatLon;// 经纬度
	private String deviceNum;
	private String userTel;
	private String gBSBURL;
	private String mySeqNo;
	private TextView tv_scan_coupon;// 扫码返回优惠卷
	private List<Object> mdataList = new ArrayList<Object>(); // 云图上获取的数据
	 /**
     * 定时器
     */
    private Timer pswTimer;
    private ImageView end_of_cycling;
	Marker screenMarker = null;
	private boolean myFlag = true;// 第一次进入时只调用一次云图
	private boolean mycancelTag = false;// 附近点击事件与我的预约点击事件冲突
	private ImageView scan_coupon;// 返回优惠卷界面
	private boolean myNewRoute = true;// 是否从其他界面返回到附近界面标识
	private boolean myNewRouteOut = false;// 是否从其他界面返回到附近界面标识
	private boolean openTag = false;
	private boolean machineLock = false;// 是否是锁车状态
	
	private double latitude = 0;
	private double longitude = 0;
	 long startTime;//计时开始
	 Marker myAddMarker;

	private void getOrderBikeData() {
		userTel = PreferenceUtil.getInstance(this).getUserTel("");

		gBSBURL = HttpURL.URL_GetORDERBIKEB + "?userId=" + userTel;
		HttpUtils mUtils = new HttpUtils();
		// GET responses may be served from the xUtils cache for up to 1000 ms.
		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.send(HttpRequest.HttpMethod.GET, gBSBURL, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(NearByActivity.this, "请求失败,请检查网络！", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Only a body containing "userid" counts as a reservation. Each entry switches the
				// screen into reservation mode and starts a walking route.
				if (!responseInfo.result.equals(null) && responseInfo.result.contains("userid")) {
					JSONArray mArray;
					try {
						mArray = new JSONArray(responseInfo.result);
						for (int i = 0; i < mArray.length(); i++) {
							JSONObject mObject = (JSONObject) mArray.get(i);
							// 型号
							mObject.optString("deviceno");
							// 顺序号
							mySeqNo = mObject.optString("seqno");
							// 预约时间
							String orderTime = mObject.optString("bespeaktime");
							// 地址
							String bikeAddress = mObject.optString("gpsaddress");
							// 车牌
							String bikePZ = mObject.optString("equipmentname");
							double myOrderLon = mObject.optDouble("longitude");
							double myOrderLat = mObject.optDouble("latitude");
							
							 // startTime must be set before myCountdown() runs.
							 startTime=TimeStampUtil.getMyStringToDate(orderTime)/1000;
							 System.out.println(startTime);
							linMyOrder.setVisibility(View.VISIBLE);
							myCountdown();
							PreferenceUtil.getInstance(NearByActivity.this).setString("myOrderTag", "success");
							tvMyOrderCancel.setText("取消预约");
							tvMyOrderSBH.setText("牌照号：" + bikePZ);
							tvMyOrderAddr.setText(bikeAddress);
							imgRefresh.setVisibility(View.GONE);
							imgLoaction.setVisibility(View.GONE);
							scan_coupon.setVisibility(View.GONE);
							tv_scan_coupon.setVisibility(View.GONE);
							// Map clicks are turned off while a reservation is shown, so they
							// can't clash with the cancel control.
							aMap.setOnMapClickListener(null);
							mycancelTag = true;
							LatLonPoint mCommintPointS1 = new LatLonPoint(MyApplication.Latitude,
									MyApplication.Longitude);
							LatLonPoint mCommintPointE1 = new LatLonPoint(myOrderLat,
									myOrderLon);
							LatLng mMarkerPoint = new LatLng(myOrderLat, myOrderLon);
							 myAddMarker=aMap.addMarker(new MarkerOptions()
									.position(mMarkerPoint)
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_marker)).title(bikePZ)
									.snippet(bikeAddress));
							RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mCommintPointS1, mCommintPointE1);
							// The route runs from the stored global position to the reserved bike,
							// using walking route mode 0.
							RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, 0);
							routeSearch.calculateWalkRouteAsyn(query);// 异步路径规划步行模式查询
							myNewRoute=true;
							 // While this is true, camera changes no longer clear the map, so the
							 // reservation marker and walking route stay.
							 myNewRouteOut=true;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						if (responseInfo.result.contains("Message")) {
							new JSONObject(responseInfo.result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});

	}

	/**
	 * 设置一些amap的属性
	 */
	private void initListener() {
		// The map, UI settings and adapter are taken only once. The rest is applied again on every
		// call.
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
			aMap.setInfoWindowAdapter(this);
		}
		// 删除缩放控件

		mUiSettings.setZoomControlsEnabled(false);
		// 设置比例尺
		mUiSettings.setScaleControlsEnabled(true);
		// 指南针
		mUiSettings.setCompassEnabled(true);
		// 定位我的位置
		aMap.setMyLocationEnabled(true);
		myLocationStyle = new MyLocationStyle();
		// 状态下禁用定位的按钮
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		// 设置定位蓝点的icon图标方法，需要用到BitmapDescriptor类对象作为参数。
		// 自定义定位蓝点图标。
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.my_gps_location));
		// 设置定位类型
		aMap.setMyLocationStyle(myLocationStyle.myLocationType(1));
		// 自定义精度范围的圆形边框颜色
		myLocationStyle.strokeColor(STROKE_COLOR);
		// 自定义精度范围的圆形边框宽度
		myLocationStyle.strokeWidth(5);
		// 设置圆形的填充颜色
		myLocationStyle.radiusFillColor(FILL_COLOR);
		aMap.setMyLocationStyle(myLocationStyle);
		// 路线规划
		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);
		// 区域查询
		mCloudSearch = new CloudSearch(this);
		mCloudSearch.setOnCloudSearchListener(this);

		// Markers are added only after the map has loaded.
		aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {

			/**
			 * 在地图加载成功后调用这个方法来add marker点，如果在加载前就add可能出现点add不上的问题
			 *
			 */
			@Override
			public void onMapLoaded() {
				addMarkersToMap();// 在屏幕中心添加marker
			}
		});
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				System.out.println(cameraPosition);
			}

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				// My-location display is switched on again after every camera move.
				aMap.setMyLocationEnabled(true);
				LatLng myChageLatLng = cameraPosition.target;
				mGetLatLng = myChageLatLng;
				// Only the first settled camera position zooms to 15, stores the position globally
				// and fetches data. Later moves go through the distance check.
				if (myFlag) {
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myChageLatLng, 15));
					myFlag = false;
					showProgressDialog();
					getCloudsData(mGetLatLng);
					// This position is the start point of the walking route to a reserved bike.
					MyApplication.Latitude = myChageLatLng.latitude;
					MyApplication.Longitude = myChageLatLng.longitude;
					latitude = myChageLatLng.latitude;
					longitude = myChageLatLng.longitude;
					searchByBound();
					if (myNewRoute) {
						getOrderBikeData();
					}
				} else {
					float distance = AMapUtils.calculateLineDistance(mGDisLatLng, myChageLatLng);

					// Reload only when no reservation is shown and the new center is at least 500
					// m from the center of the last fetched set. For example, 499 m keeps the
					// current markers and 500 m reloads them.
					if ( !myNewRouteOut&&!(distance < 500)) {
						// Passing true keeps the my-location overlay. Every other marker,
						// including the screen-center one, is removed, so it is added again right
						// after.
						aMap.clear(true);
						addMarkerInScreenCenter();
						showProgressDialog();
						getCloudsData(myChageLatLng);
						mGetLatLng = myChageLatLng;
						latitude = myChageLatLng.latitude;
						longitude = myChageLatLng.longitude;
						LogUtils.i("markertest222"+myChageLatLng.latitude+"===="+myChageLatLng.longitude);
						searchByBound();//请求经纬度数据
						
					}
				}
			}
		});
	}

	/**
	 * 在地图上添加marker
	 */
	private void addMarkersToMap() {
		addMarkerInScreenCenter();
	}

	private void addMarkerInScreenCenter() {
		LatLng latLng = aMap.getCameraPosition().target;
		LogUtils.i("markertest"+latLng.latitude+"===="+latLng.longitude);
		Point screenPosition = aMap.getProjection().toScreenLocation(latLng);
		screenMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_location_mynewnearby)));
		//设置Marker在屏幕上,不跟随地图移动
		screenMarker.setPositionByPixels(screenPosition.x,screenPosition.y);
		screenMarker.setZIndex(100);
	}

	/**
	 * marker从高空跳跃到地面的动画效果实例。
	 */
	public void startJumpAnimation() {

	    // Before the map has loaded there is no center marker, so the jump is skipped.
	    if (screenMarker != null) {
	        //根据屏幕距离计算需要移动的目标点
	        final com.amap.api.maps.model.LatLng latLng = screenMarker.getPosition();
	        Point point = aMap.getProjection().toScreenLocation(latLng);
	        // The jump target is 125dp above the marker on screen, converted back to map
	        // coordinates.
	        point.y -= dip2px(this, 125);
	        com.amap.api.maps.model.LatLng target = aMap.getProjection()
	                .fromScreenLocation(point);
	        //使用TranslateAnimation,填写一个需要移动的目标点
	        Animation animation = new TranslateAnimation(target);
	        animation.setInterpolator(new Interpolator() {
	            @Override
	            public float getInterpolation(float input) {
	                // 模拟重加速度的interpolator
	                if(input <= 0.5) {
	                    // The curve goes 0 → 0.5 → 0, so the marker rises half of the 125dp offset
	                    // and falls back. Input 0.25 gives 0.375 and input 0.75 gives about 0.067.
	                    return (float) (0.5f - 2 * (0.5 - input) * (0.5 - input));
	                } else {
	                    return (float) (0.5f - Math.sqrt((input - 0.5f)*(1.5f - input)));
	                }
	            }
	        });
	        //整个移动所需要的时间
	        animation.setDuration(600);
	        //设置动画
	        screenMarker.setAnimation(animation);
	        //开始动画
	        screenMarker.startAnimation();

	    } else {
	        Log.e("213", "screenMarker is null");
	    }
	}
	
	//dip和px转换
	private static int dip2px(Context context, float dpValue) {
	    float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 rounds to the nearest pixel. For example, 125dp at density 3.0 gives 375.5,
	    // which becomes 375.
	    return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 请求云图数据
	 * 
	 * @param mGetLatLng
	 */
	private void getCloudsData(LatLng mGetLatLng) {
		// Both flags are read again from preferences on each fetch.
		openTag = PreferenceUtil.getInstance(this).getBoolean("openTag", false);
		machineLock = PreferenceUtil.getInstance(this).getBoolean("machineLock", false);
		// The list is cleared and the panel hidden even when the center is null and nothing is
		// requested.
		mdataList.clear();
		linMap.setVisibility(View.GONE);
		if (mGetLatLng == null || mGetLatLng.equals("")) {
		} else {
				// While openTag is set, no nearby bikes are fetched. The dialog opened by the
				// caller is closed here instead.
				if (openTag) {
					dissmissProgressDialog();
					 imgRefresh.setVisibility(View.GONE);
					 imgScan.setVisibility(View.GONE);
				} else {
					 imgRefresh.setVisibility(View.VISIBLE);
					 imgScan.setVisibility(View.VISIBLE);
					end_of_cycling.setVisibility(View.GONE);
					// Order is longitude first, then latitude.
					myCLatLon = mGetLatLng.longitude + "," + mGetLatLng.latitude;
					// This is the reference point for the 500 m reload distance.
					mGDisLatLng = mGetLatLng;
					String getCloudsDataURL = HttpURL.URL_GETMYMAPDATA + "?Longitude=" + mGetLatLng.longitude
							+ "&Latitude=" + mGetLatLng.latitude;
					HttpUtils mUtils = new HttpUtils();
					mUtils.configCurrentHttpCacheExpiry(1000);
					mUtils.configRequestRetryCount(1);
					mUtils.send(HttpRequest.HttpMethod.GET, getCloudsDataURL, new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(NearByActivity.this, "请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
							dissmissProgressDialog();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// A body without "qrcodenum" is read as a JSON object, and its
							// "Message" is shown.
							if (!responseInfo.result.equals(null) && responseInfo.result.contains("qrcodenum")) {
								JSONArray mArray;
								try {
									mArray = new JSONArray(responseInfo.result);
									for (int j = 0; j < mArray.length(); j++) {
										JSONObject mOA = (JSONObject) mArray.get(j);
										String deviceNum = mOA.optString("qrcodenum");
										String mDLatLon = mOA.optString("longitude");
										String mDLatLat = mOA.optString("latitude");
										String mDataAdress = mOA.optString("gpsaddress");
										double mDataLat = Double.valueOf(mDLatLat);
										double mDataLon = Double.valueOf(mDLatLon);
										LatLng latLng = new LatLng(mDataLat, mDataLon);
										if (aMap != null) {
											myAddMarker=aMap.addMarker(new MarkerOptions().position(latLng)
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_marker))
													.title(deviceNum).snippet(mDataAdress));
										
										}
									}
									// The title counts every entry in the response.
									screenMarker.setTitle("附近单车(" +mArray.length()+")");
									screenMarker.showInfoWindow();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								JSONObject object = null;
								String mToast = "";
								try {
									object = new JSONObject(responseInfo.result);
									mToast = object.optString("Message");
									Toast.makeText(NearByActivity.this, mToast, Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// The dialog closes on every success path, including parse errors.
							dissmissProgressDialog();
						}
					});
				}

		}

	}

	private long exitTime = 0;

	/**
	 * 双击返回键退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While pswTimer exists, Back only moves the task to the background, and the app does
			// not exit.
			if (pswTimer != null) {
				moveTaskToBack(true);
			} else if (pswTimer == null) {
				// A second Back press within 2000 ms finishes every activity in activityList and
				// resets the shared polylines and counter.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					for (int i = 0; i < activityList.size(); i++) {
						if (null != activityList.get(i)) {
							activityList.get(i).finish();
							MyApplication.myPolyLines.clear();
							MyApplication.mINum=0;
						}
					}
				}
			}
			// These preferences are reset on every Back press, whichever branch ran.
			PreferenceUtil.getInstance(NearByActivity.this).setBoolean("openTag", false);
			PreferenceUtil.getInstance(NearByActivity.this).setInt("kmfFirst_start", 0);
			// Returning true consumes Back and Home, so the default handling does not run.
			isExit=true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			moveTaskToBack(true);
			Toast.makeText(this, "请双击返回键退出", Toast.LENGTH_SHORT).show();
			isExit=true;
		} else {
			isExit = super.onKeyDown(keyCode, event);
		}
		return isExit;
	}
}
