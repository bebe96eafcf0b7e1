package com.lorrolia.sushenBike.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.cloud.CloudSearch;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RouteSearch;
import com.lorrolia.sushenBike.MyApplication;
import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.CustomProgressDialog;
import com.lorrolia.sushenBike.utils.MyLocationManager;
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

public class NearByActivity extends BaseActivity implements
		View.OnClickListener,
		AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
		RouteSearch.OnRouteSearchListener, AMap.OnMapClickListener, AMap.OnMyLocationChangeListener,
		CloudSearch.OnCloudSearchListener {

	private ImageView img_bike_fault;
	
	private TextView tv_bike_fault;
	
	// 故障
	private ImageView imgreport;

	private ImageView imgRefresh;

	private ImageView imgLoaction;

	// 扫码开锁
	private ImageView imgScan;

	// 优惠券
	private ImageView scan_coupon;

	// 扫描优惠券
	private TextView tv_scan_coupon;
	
	/*结束骑行*/
	private ImageView end_of_cycling;
	
	// 帮助
	private ImageView imgHelp;

	private RelativeLayout relativeLayout;
	// 手动输入车牌号
	private LinearLayout lin_psw;

	// 提醒框
	private LinearLayout linHand;
	
	/**
	 * 响铃http地址 ringOURL
	 */
	private String ringOURL;

	/**
	 * SBH 设备号
	 */
	private String SBH;

	// 我的预约
	private LinearLayout linMyOrder;

	// nearby页面地图区域
	private MapView mapView;

	// 高德地图
	private AMap aMap;

	private LinearLayout linMap;

	private LatLng mGetLatLng;

	private double mCLat;
	private double mClon;

	private String markerLocation;

	private TextView mLocationErrText = null;

	private MyLocationManager mLocation = null;

	private UiSettings mUiSettings;

	// 高德定位
	private AMapLocationClient mlocationClient;

	// 当前需要车号
	private String bikePZH;

	// 用来开关
	private boolean mCloudTag = false;

	private Map<String, String> map = null;
	private List<Map.Entry<String, String>> mapList = null;
	private String diffTime;
	private String mapTSort;
	private String subStr;
	private String privateKey = AppComm.Key;
	private String mSign32;
	private String mTitle;
	private String unLockURL;
	private String lockOpenOrClose;
	private String userTel;

	/**
	 * 当前需要车号以及返回信息
	 * 
	 */
	private String myPZH;
	double myCommintLon;
	double myCommintLat;
	private String myAddr;
	private String mySeqNo;
	private String mMessage;
	private boolean mycancelTag = false;

	// 路线规划
	private RouteSearch routeSearch;
	private boolean myNewRoute = true;
	private boolean myNewRouteOut = false;
	Dialog mDialog;
	private String cancelOURL = HttpURL.URL_CANCELORDERBIKE;

	private String getCDURL;
	long mTime;
	private int mDMoney;

	private void endCycling() {
		end_of_cycling.setVisibility(View.GONE);
		lockOpenOrClose = "/TerminateRiding";
		unLockURL = HttpURL.URL_LOCK + lockOpenOrClose + "?userid=" + userTel + "&deviceno=" + bikePZH + "&usedTime=" + mMinutes + "&Lon=" + MyApplication.Longitude + "&Lat=" + MyApplication.Latitude;
		if(MyApplication.Longitude==0&&MyApplication.Latitude==0){
			Toast.makeText(this, "无定位，请稍候再试", Toast.LENGTH_SHORT).show();
		}else{
			HttpUtils mUtils = new HttpUtils();
	    	mUtils.send(HttpRequest.HttpMethod.GET, unLockURL,
	    			new RequestCallBack<String>() {

	    				@Override
	    				public void onFailure(HttpException arg0, String arg1) {
	    					end_of_cycling.setVisibility(View.VISIBLE);
	    				}

	    				@Override
	    				public void onSuccess(ResponseInfo<String> arg0) {
	    					if (!arg0.result.equals(null) && arg0.result.contains("成功")) {
	    							Toast.makeText(NearByActivity.this, "骑行结束，交车成功！", Toast.LENGTH_SHORT).show();
	    							
	    							if(timerKeep!=null) {
	    								timerKeep.cancel();
	    								timerKeep=null;
	    						    }
	    						    if(timerTaskKeep!=null) {
	    						    	timerTaskKeep=null;
	    						    }
	    				    		minuteKeep=0;
	    							secondKeep=0;
	    							PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH","");
	    							PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH2","");
	    							PreferenceUtil.getInstance(NearByActivity.this).setBoolean("openTag", false);
	    							
	    							imgScan.setVisibility(View.VISIBLE);
	    							relativeLayout.setVisibility(View.VISIBLE);
	    							imgRefresh.setVisibility(View.VISIBLE);
									imgLoaction.setVisibility(View.VISIBLE);
									scan_coupon.setVisibility(View.VISIBLE);
									tv_scan_coupon.setVisibility(View.VISIBLE);
									
									
	    							imgreport.setVisibility(View.VISIBLE);
	    							
	    							imgHelp.setVisibility(View.VISIBLE);
	    							
	    							lin_psw.setVisibility(View.GONE);
	    							
	    							linHand.setVisibility(View.GONE);
	    							
	    							linMyOrder.setVisibility(View.GONE);
	    							
	    							end_of_cycling.setVisibility(View.GONE);
	    							img_bike_fault.setVisibility(View.GONE);
	    							tv_bike_fault.setVisibility(View.GONE);
	    							imgScan.setVisibility(View.VISIBLE);
	    							
	    					}else {
	    					Toast.makeText(NearByActivity.this, "结束骑行异常", Toast.LENGTH_SHORT).show();
	    	    	    	end_of_cycling.setVisibility(View.VISIBLE);
	    					}
	    				}
	    	});
		}
		
	}

	public static Timer timer;
	public static TimerTask timerTask;
	int minuteKeep = 0;
	int secondKeep = 0;
	int mMinutes = 1;
	Timer timerKeep;
	TimerTask timerTaskKeep;

	private void getDepositData(){
		getCDURL = HttpURL.URL_GETCUSTOMDEPOSIT;
		mTime = System.currentTimeMillis() / 1000;
	    diffTime = String.valueOf(mTime);
		map = new HashMap<String, String>();
		map.put("ts",diffTime);
		map.put("uid", "110");
	    mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		// 对参数按照键的字典顺序进行排序
		Collections.sort(mapList,
			new Comparator<Map.Entry<String, String>>() {
		        // 比较两个键的字典序，返回升序关系
		        public int compare(Map.Entry<String, String> mapping1,
		        Map.Entry<String, String> mapping2) {
		        return mapping1.getKey().compareTo(mapping2.getKey());
		        }
		    });
		// 把排序后的参数拼接成 key=value& 的形式
	    String mapSum = "";
		for (Map.Entry<String, String> mapping : mapList) {
	        mapTSort = mapping.getKey() + "=" + mapping.getValue();
	        String element = mapTSort + "&";
	    mapSum = mapSum + element;
		}
		// 去掉末尾的&，再拼接私钥
		subStr = mapSum.substring(0, mapSum.length() - 1);
		String mAll = subStr + privateKey;
	
		// MD5 签名
		mSign32 = MyMD5.md5(mAll);
		RequestParams params = new RequestParams();
		// 添加头数据
		params.addHeader("sign", mSign32);
		params.addHeader("ts", diffTime);
		params.addHeader("uid", "110");
		
		HttpUtils mUtils = new HttpUtils();
		mUtils.configTimeout(5000);
		mUtils.configSoTimeout(5000);
		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpRequest.HttpMethod.GET, getCDURL, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if (!arg0.result.equals(null) && arg0.result.contains("Code")) {
							try {
								JSONObject mObject = new JSONObject(arg0.result);

								mDMoney = mObject.optInt("Code");
								
								PreferenceUtil.getInstance(NearByActivity.this).setString("mCDCodeDeposit", mDMoney+"");

							} catch (JSONException e) {
								e.printStackTrace();

							}

						} else {
							PreferenceUtil.getInstance(NearByActivity.this).setString("mCDCodeDeposit", "");
						}
					}

				});
		
	}

	// 取消订单
	private void cancelOrder() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("SeqNo", mySeqNo);
		// 3订单取消
		params.addBodyParameter("State", "3");
		params.addBodyParameter("EquipmentName", mTitle);
		params.setContentType("application/x-www-form-urlencoded");
		HttpUtils mUtils = new HttpUtils();
		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpRequest.HttpMethod.POST, cancelOURL, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(NearByActivity.this,
								"请求失败！请检查网络！", Toast.LENGTH_SHORT).show();

					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if (!arg0.result.equals(null) && arg0.result.contains("成功")) {
							MyApplication.myPolyLines.clear();
							// 取消倒计时
							if(timer!=null) {
								timer.cancel();
								timer=null;
						    }
						    if(timerTask!=null) {
						    	timerTask=null;
						    }
							
							aMap.clear(true);
							addMarkerInScreenCenter();
							showProgressDialog();
							getCloudsData(mGetLatLng);
							mCloudTag = false;
							mycancelTag = false;
							myNewRoute = false;
							myNewRouteOut = false;
							PreferenceUtil.getInstance(getApplicationContext())
							.setBoolean("myNewRoute", false);
							imgRefresh.setVisibility(View.VISIBLE);
							imgLoaction.setVisibility(View.VISIBLE);
							linMap.setVisibility(View.GONE);
							linMyOrder.setVisibility(View.GONE);
							PreferenceUtil.getInstance(NearByActivity.this).setBoolean("myCountDownTag", true);
							PreferenceUtil.getInstance(NearByActivity.this).setString("myOrderTag", "");
						} else if (!arg0.result.equals(null) && arg0.result.contains("Message")) {
							try {
								JSONObject oObject = new JSONObject(arg0.result);
								mMessage = oObject.optString("Message");
								if(mMessage.contains("不在预约中")){
										// 取消倒计时
									MyApplication.myPolyLines.clear();
									if(timer!=null) {
										timer.cancel();
										timer=null;
								    }
								    if(timerTask!=null) {
								    	timerTask=null;
								    }
									
									aMap.clear(true);
									addMarkerInScreenCenter();
									showProgressDialog();
									getCloudsData(mGetLatLng);
									mCloudTag = false;
									mycancelTag = false;
									myNewRoute = false;
									myNewRouteOut = false;
									PreferenceUtil.getInstance(getApplicationContext())
									.setBoolean("myNewRoute", false);
									imgRefresh.setVisibility(View.VISIBLE);
									imgLoaction.setVisibility(View.VISIBLE);
									linMap.setVisibility(View.GONE);
									linMyOrder.setVisibility(View.GONE);
									PreferenceUtil.getInstance(NearByActivity.this).setBoolean("myCountDownTag", true);
									PreferenceUtil.getInstance(NearByActivity.this).setString("myOrderTag", "");
								}
								Toast.makeText(NearByActivity.this, mMessage,
										Toast.LENGTH_SHORT).show();
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(NearByActivity.this, "请求失败请重试！",
									Toast.LENGTH_SHORT).show();
						}

					}

				});

	}

	// 提交预约订单
	private String orderBURL;

	private void orderCommint() {
		userTel = PreferenceUtil.getInstance(this).getUserTel("");
		RequestParams params = new RequestParams();
		params.addBodyParameter("UserId", userTel);
		params.addBodyParameter("EquipmentName", mTitle);
		params.addBodyParameter("Longitude", "" + mClon);
		params.addBodyParameter("Latitude", "" + mCLat);
		params.addBodyParameter("GpsAddress", markerLocation);
		params.setContentType("application/x-www-form-urlencoded");
		orderBURL = HttpURL.URL_ORDERBIKE;
		HttpUtils mUtils = new HttpUtils();
		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpRequest.HttpMethod.POST, orderBURL, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(NearByActivity.this,
								"请求失败！请检查网络！", Toast.LENGTH_SHORT).show();

					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if (!arg0.result.equals(null) && arg0.result.contains("UserId")) {
							try {
								if(timer!=null) {
									timer.cancel();
									timer=null;
							    }
							    if(timerTask!=null) {
							    	timerTask=null;
							    }
								JSONObject mObject = new JSONObject(arg0.result);

								myPZH = mObject.optString("EquipmentName");

								myAddr = mObject.optString("GpsAddress");
								mySeqNo = mObject.optString("SeqNo");

								myCommintLon = mObject.optDouble("Longitude");
								myCommintLat = mObject.optDouble("Latitude");
								SBH = mObject.getString("DeviceNo");

								linMap.setVisibility(View.GONE);

								linMyOrder.setVisibility(View.VISIBLE);
								
								myCountdown();
								
								tvMyOrderCancel.setText("取消预约");
								tvMyOrderSBH.setText("牌照号：" + myPZH);
								tvMyOrderAddr.setText(myAddr);
								imgRefresh.setVisibility(View.GONE);
								imgLoaction.setVisibility(View.GONE);
								scan_coupon.setVisibility(View.GONE);
								tv_scan_coupon.setVisibility(View.GONE);
								aMap.setOnMapClickListener(null);
								mycancelTag = true;
								LatLonPoint mCommintPointS = new LatLonPoint(
										MyApplication.Latitude,
										MyApplication.Longitude);
								LatLonPoint mCommintPointE = new LatLonPoint(
										myCommintLat, myCommintLon);
								RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
										mCommintPointS, mCommintPointE);

								RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(
										fromAndTo, 0);
								// 发起步行路线规划
								routeSearch.calculateWalkRouteAsyn(query);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (!arg0.result.equals(null) && arg0.result.contains("Message")) {
							try {
								JSONObject oObject = new JSONObject(arg0.result);

								mMessage = oObject.optString("Message");

								Toast.makeText(NearByActivity.this, mMessage,
										Toast.LENGTH_SHORT).show();

							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(NearByActivity.this, "请重试！",
									Toast.LENGTH_SHORT).show();
						}

					}

				});

	}

	// 我的预约响铃

	private void ringBike() {
		ringOURL = HttpURL.URL_RING + "?deviceNo=" + SBH + "&userid="
				+ userTel;
		HttpUtils mUtils = new HttpUtils(4000);
		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.send(HttpRequest.HttpMethod.GET, ringOURL,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(NearByActivity.this,
								"请求失败！请检查网络！", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if (!arg0.result.equals(null) && arg0.result.contains("Message")) {
							try {
								JSONObject oObject = new JSONObject(
										arg0.result);
								String rMsg = oObject.optString("Message");
								// 响铃成功时不提示
								if (!rMsg.equals("响铃成功")) {
									Toast.makeText(NearByActivity.this, rMsg,Toast.LENGTH_SHORT).show();
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(NearByActivity.this, "请求失败请重试！",Toast.LENGTH_SHORT).show();
						}

					}

				});

	}
	
	/**
	 * 初始化地图及其监听
	 * 
	 */

	private void initData() {
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
		}
		mUiSettings.setZoomControlsEnabled(false);
		aMap.setOnMapClickListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
		
		mLocationErrText = (TextView) findViewById(R.id.location_errInfo_text_nearby);
		mLocationErrText.setVisibility(View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null != aMap){
			aMap=null;
		}
		if(null != mLocation){
			mLocation = null;
		}
		if (mlocationClient != null) {
			mlocationClient.onDestroy();
		}
		if (mLocation!=null ) {
			mLocation.destoryLocationManager();
			mLocation = null;
		}
		mapView.onDestroy();
		PreferenceUtil.getInstance(this).setInt("kmfFirst_start", 0);
		if(timer!=null) {
			timer.cancel();
			timer=null;
	    }
	    if(timerTask!=null) {
	    	timerTask=null;
	    }
	    PreferenceUtil.getInstance(this).setString("myOrderTag", "success");
	}
	
	private void showProgressDialog(){
			if(mDialog == null){
				mDialog = CustomProgressDialog.createLoadingDialog(this);
				mDialog.setCancelable(true);
				mDialog.show();
			}
		}
	
		private void dissmissProgressDialog(){
			if(mDialog!=null){
				mDialog.dismiss();
				mDialog=null;
			}
		}

	private TextView tvMyOrderAddr;

	private TextView tvMyOrderSBH;

	private TextView tvMyOrderCancel;

	/**
	 * 加载marker信息窗口内容
	 */
	@Override
	public View getInfoContents(Marker marker) {
		View infoContent = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
		render(marker, infoContent);
		return infoContent;
	}
}
