package com.lorrolia.sushenBike.activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.services.cloud.CloudItem;
import com.amap.api.services.cloud.CloudItemDetail;
import com.amap.api.services.cloud.CloudResult;
import com.amap.api.services.cloud.CloudSearch;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RouteSearch;
import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.amap.AMapUtil;
import com.lorrolia.sushenBike.amap.CloudOverlay;
import com.lorrolia.sushenBike.amap.ToastUtil;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearByActivity extends BaseActivity  implements View.OnClickListener,
														  AMap.OnMarkerClickListener,AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, 
														  RouteSearch.OnRouteSearchListener,AMap.OnMapClickListener,
														  AMap.OnMyLocationChangeListener,CloudSearch.OnCloudSearchListener{
	
	private AMap aMap;
	private CloudOverlay mPoiCloudOverlay;
	
	/**云图检索本地数据集合*/
	private ArrayList<CloudItem> items = new ArrayList<CloudItem>();
	/**用来解析云图的ID的Marker标记*/
	private Marker mCloudIDMarer;
	/**云图查询条件*/
	private CloudSearch.Query mQuery;
	/**云图查询结果*/
	private List<CloudItem> mCloudItems;
	
	long time;
	private String differentTime;
	private Map<String, String> map = null; 
	private String mapSort;
	private List<Map.Entry<String, String>> mapList = null;
	private String privateKey = AppComm.Key;
	private String sign32;
	private String subString;
	private int page = 1;
	
	private LatLonPoint mPoint1 = new LatLonPoint(121.113146, 40.994577);
	private LatLonPoint mPoint2 = new LatLonPoint(121.06665, 40.82703333);
	private LatLonPoint mPoint3 = new LatLonPoint(121.067417, 40.878567);
	private LatLonPoint mPoint4 = new LatLonPoint(121.0409833, 40.85996667);
	
	/**
	 * 查询骑行记录，行程已结束时跳转到还车成功页面
	 */
	private void getData(){
		String userTel=PreferenceUtil.getInstance(this).getUserTel("");//电话号码
		String url = HttpURL.URL_QUERYCYCLING+"?querytype="+AppComm.queryTypeAll
				+ "&userid="+userTel
				+ "&rows=" + AppComm.ItemNum + "&page="+page;
		// 获取系统时间戳
		time = System.currentTimeMillis() / 1000;
		differentTime = String.valueOf(time);

		// 参数排序
		map = new HashMap<String, String>();
		map.put("querytype", AppComm.queryTypeAll);
		map.put("userid", userTel);
		map.put("ts", differentTime);
		map.put("uid", "110");
		map.put("rows", AppComm.ItemNum);
		map.put("page", page + "");
		mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		Collections.sort(mapList,
				new Comparator<Map.Entry<String, String>>() {
					@Override
					public int compare(Map.Entry<String, String> mapping1,
							Map.Entry<String, String> mapping2) {
						return mapping1.getKey().compareTo(mapping2.getKey()); // 按字典升序排列
					}
				});
		String mapAll = "";
		for (Map.Entry<String, String> mapping : mapList) {
			mapSort = mapping.getKey() + "=" + mapping.getValue();
			String element = mapSort + "&";
			mapAll = mapAll + element;
		}
		subString = mapAll.substring(0, mapAll.length() - 1);
		String allM = subString + privateKey;
		// 用MD5加密方式加密
		sign32 = MyMD5.md5(allM);
		RequestParams params = new RequestParams();
		params.addHeader("sign", sign32);
		params.addHeader("ts", differentTime);
		params.addHeader("uid", "110");
		HttpUtils mUtils = new HttpUtils();
		// 不使用缓存
		mUtils.configCurrentHttpCacheExpiry(0);
		mUtils.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(NearByActivity.this, "请求失败,请检查网络！",Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if(arg0.result == null){
							return;
						}
						else{
							if (arg0.result.contains("rownum")) {
								try {
									JSONArray mArray = new JSONArray(arg0.result);
									Log.i("robin", "onSuccess: arg0.result=="+arg0.result.toString());
									JSONObject mObject = (JSONObject) mArray.get(0);

									String endpointtime = mObject.optString("endpointtime");
									String endpoint = mObject.optString("endpoint");
									String payamount = mObject.optString("payamount");
									String equipmentname = mObject.optString("equipmentname");
									String deviceno = mObject.optString("deviceno");
									if (endpointtime == null  || "null".equals(endpointtime)) {

									} else if (!("null".equals(endpoint))) {
									}else{
										PreferenceUtil.getInstance(NearByActivity.this).setBoolean("openTag", false);//开关按钮 false为关闭 true为开
										PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH","");//回传的自行车编号localBike
										PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH2","");
										Intent goUseCarFinish= new Intent(NearByActivity.this,LockSuccessActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("payamount",payamount);
										bundle.putString("equipmentname",equipmentname);
										bundle.putString("deviceno",deviceno);
										goUseCarFinish.putExtras(bundle);
										goUseCarFinish.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(goUseCarFinish);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
		});
	}
	
	
	//云检索开始
	/**
	 * 查询云图数据回调方法
	 */
	  @Override
	  public void onCloudSearched(final CloudResult result, int rCode) {
	    dissmissProgressDialog();// 隐藏对话框
	    if (rCode == 1000) {
	      if (result != null && result.getQuery() != null
	          && result.getQuery().equals(mQuery)) {
	        mCloudItems = result.getClouds();
	        int cloudSize = mCloudItems.size();
	        if (mCloudItems != null && cloudSize > 0) {

	          aMap.clear();
	          mPoiCloudOverlay = new CloudOverlay(aMap, mCloudItems);
	          mPoiCloudOverlay.removeFromMap();
	          mPoiCloudOverlay.addToMap();
	          //带出聚合点内的搜索的数据 begin
	          
	          for (CloudItem item : mCloudItems) {
					items.add(item);
					LatLng mLatLng = new LatLng(item.getLatLonPoint()
							.getLatitude(), item.getLatLonPoint().getLongitude());
					aMap.addMarker(new MarkerOptions()
							.position(mLatLng)
							.title(item+"")
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.zhandian)));//站点图标
					Iterator iter=item.getCustomfield().entrySet().iterator();
					while(iter.hasNext()){
						Map.Entry entry = (Map.Entry) iter.next();
						Object key = entry.getKey();
						Object val = entry.getValue();
					}
				}
	          //带出聚合点内的搜索的数据end
	          
	         
	          

	          /**-----------------画多边形marker------------------*/
	          if(!mQuery.getBound().getShape().equals("Bound")) {

	            if(mQuery.getBound().getShape().equals("Polygon")) {//多边形画marker
	              aMap.addPolygon(new PolygonOptions()
	                  .add(AMapUtil.convertToLatLng(mPoint1))
	                  .add(AMapUtil.convertToLatLng(mPoint2))
	                  .add(AMapUtil.convertToLatLng(mPoint3))
	                  .add(AMapUtil.convertToLatLng(mPoint4))
	                  .fillColor(Color.argb(50, 1, 1, 1))// 内部颜色
	                  .strokeColor(Color.RED)// 边框颜色
	                  .strokeWidth(1));

	              LatLngBounds bounds = new LatLngBounds.Builder()
	                    .include(AMapUtil.convertToLatLng(mPoint1))
	                    .include(AMapUtil.convertToLatLng(mPoint2))
	                    .include(AMapUtil.convertToLatLng(mPoint3))
	                    .build();
	                  
	                    aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
	            } else if(mQuery.getBound().getShape().equals("Local")){
	              mPoiCloudOverlay.zoomToSpan();
	            }

	          }
	        }
	      }
	    }
	}

	  /**
	   * 查询云图详细信息回调方法
	   */
	  @Override
	  public void onCloudItemDetailSearched(CloudItemDetail result, int rCode) {
	    if (rCode == 0&&result!=null) {
	       if (mCloudIDMarer != null) {
	           mCloudIDMarer.destroy();
	       }
	      aMap.clear();
	      LatLng latlng = AMapUtil.convertToLatLng(result.getLatLonPoint());
	      aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latlng, 18, 0, 30)));
	      mCloudIDMarer = aMap.addMarker(new MarkerOptions().position(latlng).title(result.getTitle()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
	      items.add(result);
	      Iterator iter=result.getCustomfield().entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry) iter.next();
				Object key = entry.getKey();
				Object val = entry.getValue();
			}
	    } else {
	      ToastUtil.showerror(this, rCode);
	    }
	  }

}
