/*
 * Runs a started background service that, once a minute from the first start command, takes one
 * high-accuracy AMap fix and reports to the server whether that point lies inside the electronic
 * fence stored in preferences. Each tick of the single-thread scheduler replaces the previous
 * location client with a new one-shot client and attaches a listener. The listener turns the fix
 * into a LatLng, tests it with RUtils.PtInPolygon, and sends the result with the user's phone
 * number and equipment name as a GET request. The equipment name is copied from MyApplication when
 * a start command arrives, and onDestroy stops the scheduler and releases the last client.
 */
package com.lorrolia.sushenBike.services;

import android.app.Service;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.lorrolia.sushenBike.MyApplication;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.JLogUtils;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lorrolia.sushenBike.utils.RUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LocationService extends Service {
    private LocationManager locationManager;
    private double mLat, mLgt;
    private double[] mPhoneLatLong = {0, 0};
    LatLng mLatLng;
    private String equipmentname = "";
    private List<List<LatLng>> lists = new ArrayList<>();
    public AMapLocationClientOption mLocationOption = null;
    AMapLocationClient aMapLocationClient;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Overwritten on every start command, and every scheduled tick reads this field, so all
        // reports carry the latest value.
        equipmentname = MyApplication.EQUIPMENTNAME;
        // 每60秒定位一次，并上报是否在电子围栏内
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                // A fresh one-shot client is created and started before the listener is attached,
                // and the listener is replaced each minute together with its client.
                initAmaplocation();
                aMapLocationClient.setLocationListener(new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        // A failed fix (no permission, no signal, timeout) is not reported.
                        if (aMapLocation.getErrorCode() != 0) return;
                        // Kept in fields, so the last good fix stays between ticks, and a failed
                        // fix leaves the previous values as they were.
                        mLat = aMapLocation.getLatitude();
                        mLgt = aMapLocation.getLongitude();
                        mLatLng = new LatLng(mLat, mLgt);


                        // Logging only: the value sent to the server is computed separately in the
                        // request below, against the fence list from preferences.
                        JLogUtils.i("mira", "onLocationChanged: PtInPolygon(mLatLng,lists)==" + RUtils.PtInPolygon(mLatLng, lists));

                        // The fence list is loaded from preferences at every fix, so a newly saved
                        // fence applies from the next report. If no phone number is stored, userid
                        // falls back to an empty string, and isstart is always 1.
                        String requestUrl = HttpURL.URL_UPLOADLATLNG
                                + "?checkinfo="
                                + RUtils.PtInPolygon(mLatLng, PreferenceUtil.getInstance(LocationService.this).loadFenceList(LocationService.this))
                                + "&userid=" + PreferenceUtil.getInstance(LocationService.this).getUserTel("")
                                + "&equipmentname=" + equipmentname
                                + "&isstart=" + 1;
                        // Both callbacks only log, so a failed upload is dropped and not retried;
                        // the next minute's fix sends a fresh report.
                        RUtils.requestUrlwithLog(HttpRequest.HttpMethod.GET, requestUrl, null, new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                JLogUtils.i("mira", "onSuccess: ");
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                JLogUtils.i("mira", "onFailure: ");
                            }
                        });
                    }
                });
            }
        }, 0, 60, TimeUnit.SECONDS);
        // Asks the system to recreate the service after killing it, which calls onStartCommand
        // again and restarts the minute schedule. The intent is not read here.
        return START_STICKY;
    }

    /**
     * Once-location mode with the latest-fix flag makes the client stop after one result, so the
     * scheduler sets the reporting rate.
     */
    private void initAmaplocation() {
        // The previous minute's client has done its one fix.
        if (aMapLocationClient != null) aMapLocationClient.onDestroy();
        aMapLocationClient = new AMapLocationClient(this);
        mLocationOption = new AMapLocationClientOption();
        // 设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setOnceLocation(true);
        mLocationOption.setOnceLocationLatest(true);
        // 设置定位间隔,单位毫秒
        mLocationOption.setInterval(1000);
        // 设置是否返回地址信息
        mLocationOption.setNeedAddress(true);
        // Turns off active Wi-Fi scanning for the fix, so the client works only from scan results
        // that are already available.
        mLocationOption.setWifiActiveScan(false);
        // 请求超时时间，单位是毫秒
        mLocationOption.setHttpTimeOut(20000);
        //给定位客户端对象设置定位参数
        aMapLocationClient.setLocationOption(mLocationOption);
        //启动定位
        aMapLocationClient.startLocation();
    }

    @Override
    public void onDestroy() {

        JLogUtils.i("mira", "location service  -->  onDestroy: ");
        // The scheduler is stopped before the client is destroyed, so no new tick starts and
        // builds a fresh client afterwards; shutdown lets a tick that is already running finish.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
        if (aMapLocationClient != null) aMapLocationClient.onDestroy();
        super.onDestroy();
    }

    /**
     * Field initialisers run when the service object is constructed, whatever their position, so
     * the scheduler already exists when onStartCommand and onDestroy use it.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
