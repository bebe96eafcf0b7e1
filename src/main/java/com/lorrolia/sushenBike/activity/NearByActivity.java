/*
 * Drives a bike-rental map screen. It centres an AMap map on the camera target, loads nearby bike
 * positions from the server as markers and runs a 2000 m cloud search for stations. From there the
 * user can reserve a bike, which starts a 15-minute countdown and draws a walking route; unlock a
 * bike by scanning a code or typing its number; or end a ride. Most server calls go through xUtils
 * HttpUtils, and many are signed: the parameters are sorted by key, joined as key=value with '&',
 * the private key is appended, and the MD5 of that string is sent as a header together with ts and
 * uid. Ride and reservation state (openTag, machineLock, myBIkePZH, mOpenTime, myCountDownTag,
 * myOrderTag) is kept in PreferenceUtil so that a recreated activity can resume it. Timer tasks
 * post ticks to Handlers, which update the ride clock and the reservation countdown on the main
 * thread.
 */
package com.lorrolia.sushenBike.activity;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.TranslateAnimation;
import com.amap.api.services.cloud.CloudItem;
import com.amap.api.services.cloud.CloudItemDetail;
import com.amap.api.services.cloud.CloudResult;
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
import com.lorrolia.sushenBike.amap.CloudOverlay;
import com.lorrolia.sushenBike.amap.ToastUtil;
import com.lorrolia.sushenBike.overlay.WalkRouteOverlay;
import com.lorrolia.sushenBike.scantwocode.CaptureActivity;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.CommonUtil;
import com.lorrolia.sushenBike.utils.CustomProgressDialog;
import com.lorrolia.sushenBike.utils.MyLocationManager;
import com.lorrolia.sushenBike.utils.MyMD5;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lorrolia.sushenBike.utils.TimeStampUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

/**
 * 附近车辆
 */
public class NearByActivity extends BaseActivity implements  View.OnClickListener ,
        AMap.OnMarkerClickListener,
        AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, RouteSearch.OnRouteSearchListener ,
        AMap.OnMapClickListener,AMap.OnMyLocationChangeListener,CloudSearch.OnCloudSearchListener {

    /**
     * The map widget. onCreate, onResume, onPause, onSaveInstanceState and onDestroy each forward
     * to the matching MapView call, which the map needs in order to draw and to release its
     * resources.
     */
    private MapView mapView;
    private LinearLayout linHand, lin_psw;
    private LinearLayout linHandLock;
    private LinearLayout linMap;
    private LinearLayout linMyOrder;
    private TextView tvMyOrderSBH;
    private TextView tvMyOrderAddr;
    private TextView tvMyOrderTime;
    private TextView tvMyOrderCancel;
    /**
     * tvTimeM shows the running ride time; handlerKeep rewrites it once per second.
     * countdown_nearby is bound in onCreate but is not written anywhere in this class.
     */
    private TextView tvTimeM, countdown_nearby;
    private TextView tvMoneyM;
    //骑行码
    private TextView password_nearby1, password_nearby2, password_nearby3, password_nearby4, car_number_nearby;
    private TextView tvBikePZHM;
    private ImageView home_service, end_of_cycling;
    //优惠开锁
    private ImageView scan_coupon;
    private ImageView img_bike_fault;
    private TextView tv_scan_coupon, tv_bike_fault;
    private RelativeLayout relativeLayout;
    private TextView tvState;

    private String detailADURL;//广告详情地址
    private String realname;//用户名
    private String userTel;//用户手机号码

    private ImageView imgBack;//返回
    private ImageView imgRefresh;//刷新车辆
    private ImageView imgLoaction;
    private ImageView imgScan;//扫码
    private TextView tvMStandard;//骑车提示框车辆租赁费用
    private TextView tvWStandard;//骑车提示框提示
    private TextView tv_RingFindBike;
    private ProgressBar pb_homeProgressbar;

    /**
     * Filled in onCreate from the stored mCSTANDARD value, which getChargeStandard writes after
     * each marker click.
     */
    String mStandard;//车辆租赁费用
    private String bikePZH;
    String mGetBikePZH1;
    String mGetBikePZH2;
    /**
     * mGetOpenTime, mGetNowTime and mGetDTime are Unix times in seconds. mGetDTime = now - open
     * time seeds secondKeep, so a resumed ride clock keeps counting from when the bike was
     * unlocked.
     */
    long mGetOpenTime;
    long mGetNowTime;
    long mGetDTime;

    String mHideStr;
    String mHideAuditStr;
    String mHideOrderStr;

    /**
     * Cloud items gathered from onCloudSearched and onCloudItemDetailSearched; searchByBound
     * empties it before each new search.
     */
    private ArrayList<CloudItem> items = new ArrayList<CloudItem>();
    /**
     * Length of the activity array returned by getActiveData; compared there with the stored
     * mySize.
     */
    int aSize;
    /**
     * Read from kmfFirst_start. A value other than 1 makes onCreate run checkUpdate once and then
     * store 1; onDestroy and the back key store 0 again.
     */
    private int bfirst;
    private CloudSearch mCloudSearch;
    private CloudSearch.Query mQuery;
    /**
     * Set by onMarkerClick when the bike info panel opens. onMapClick uses it to know that there
     * is a route and a panel to remove; refresh, location, order cancel and expiry clear it.
     */
    private boolean mCloudTag = false;
    /**
     * Time in milliseconds of the last back press, used by onKeyDown for the two-press exit. Its
     * starting value of 0 is also passed as the default when onCreate and getRecordInfo read
     * mOpenTime.
     */
    private long exitTime = 0L;

    /**
     * While true, onWalkRouteSearched treats the result as the route to a reserved bike: it clears
     * the map and draws the reservation overlay instead of the plain walking route.
     */
    private boolean mycancelTag = false;
    /**
     * myNewRoute marks that a reservation route exists. When it is true on the first camera stop,
     * getOrderBikeData is called to restore the reservation.
     */
    private boolean myNewRoute = true;
    /**
     * While true, camera moves do not reload markers and onMarkerClick returns false early, so the
     * reservation route stays on screen.
     */
    private boolean myNewRouteOut = false;
    /**
     * Reservation countdown timer. It is static, so the running instance is shared across
     * recreations of this activity; every path that starts a new countdown or ends a reservation
     * cancels it and sets it to null first.
     */
    public static Timer timer;//地图刷新
    public static TimerTask timerTask;
    /**
     * Ride clock timer. Its task posts message 888 (resumed ride) or 999 (new ride) to handlerKeep
     * once per second.
     */
    Timer timerKeep;//计时器
    TimerTask timerTaskKeep;
    /**
     * secondKeep is the total ride time in seconds; handlerKeep derives minuteKeep from it on each
     * tick.
     */
    int minuteKeep = 0, secondKeep = 0;

    Dialog kmDialog;
    private ImageView kmImageView, kmImagebButton;
    /**
     * Image URL of the start-up ad, filled by getKMActivity1 before getKMActivity shows the
     * dialog.
     */
    private String kmDetail = "";
    /**
     * Read from the stored mInto flag in getActiveData; only when it is true does the stored
     * mySize get updated.
     */
    private boolean mInto = false;
    int mASize;
    int mySize = 0;
    /**
     * Table id passed to every CloudSearch.Query built in searchByBound.
     */
    private String mTableID = "YOUR_AMAP_TABLE_ID";
    private String mKeyWord = "";
    /**
     * True when the current ride uses a code-entry lock. It decides whether the end-ride button is
     * shown, and it is refreshed from preferences in getRecordInfo and getCloudsData.
     */
    private boolean machineLock = false;//车辆已锁定
    /**
     * Centre used by searchByBound. onCreate fills it from MyApplication, and each camera reload
     * updates it.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    /**
     * Call order matters here. initNearBy binds imgScan, imgRefresh and imgLoaction before the
     * intent-extra branches below use them, and initData and initListener create aMap, routeSearch
     * and mCloudSearch before searchByBound runs at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby);
        //首次启动标记
        bfirst = PreferenceUtil.getInstance(this).getInt("kmfFirst_start", 0);
        //活动数据
        getActiveData();
        // Starts the ad chain: getKMActivity1 fetches the image, getKMActivity shows it, and
        // showAD may then hide it.
        getKMActivity1();
        getMemberShip();
        initNearBy();
        // With no stored myOrderTag there is no reservation to resume. The shared countdown timer
        // is stopped, route lines are cleared, the route flags are reset, and myCountDownTag is
        // set to true so the next reservation starts a fresh 15-minute count. onDestroy and the
        // back button store "success" under myOrderTag, which makes a later onCreate skip this
        // reset.
        if (PreferenceUtil.getInstance(NearByActivity.this).getString("myOrderTag", "").equals("")) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask = null;
            }
            MyApplication.myPolyLines.clear();
            myNewRoute = false;
            myNewRouteOut = false;
            mCloudTag = false;
            mycancelTag = false;
            PreferenceUtil.getInstance(getApplicationContext()).setBoolean("myNewRoute", false);
            PreferenceUtil.getInstance(NearByActivity.this).setBoolean("myCountDownTag", true);
            PreferenceUtil.getInstance(NearByActivity.this).setString("myOrderTag", "");
        }
        //租赁费用
        mStandard = PreferenceUtil.getInstance(NearByActivity.this).getString("mCSTANDARD", "");
        realname = PreferenceUtil.getInstance(NearByActivity.this).getString("mFullName", "");
        userTel = PreferenceUtil.getInstance(NearByActivity.this).getUserTel("");
        //骑行码
        lin_psw = (LinearLayout) findViewById(R.id.lin_psw_nearby);
        car_number_nearby = (TextView) findViewById(R.id.car_number_nearby);
        countdown_nearby = (TextView) findViewById(R.id.countdown_nearby);
        password_nearby1 = (TextView) findViewById(R.id.password_nearby1);
        password_nearby2 = (TextView) findViewById(R.id.password_nearby2);
        password_nearby3 = (TextView) findViewById(R.id.password_nearby3);
        password_nearby4 = (TextView) findViewById(R.id.password_nearby4);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        scan_coupon = (ImageView) findViewById(R.id.img_scan_coupon);
        tv_scan_coupon = (TextView) findViewById(R.id.tv_scan_coupon);
        end_of_cycling = (ImageView) findViewById(R.id.img_end_of_cycling);
        // The end-ride and fault buttons start hidden; a code-entry unlock makes them visible.
        end_of_cycling.setVisibility(View.GONE);
        end_of_cycling.setOnClickListener(this);
        tv_bike_fault = (TextView) findViewById(R.id.tv_bike_fault);
        img_bike_fault = (ImageView) findViewById(R.id.img_bike_fault);
        tv_bike_fault.setVisibility(View.GONE);
        img_bike_fault.setVisibility(View.GONE);
        img_bike_fault.setOnClickListener(this);
        home_service = (ImageView) findViewById(R.id.home_service);
        home_service.setOnClickListener(this);


        linHand = (LinearLayout) findViewById(R.id.lin_bike_hand_m);
        linHandLock = (LinearLayout) findViewById(R.id.lin_hand_bikelock_m);
        tvTimeM = (TextView) findViewById(R.id.tv_nearby_bike_time_m);//时长
        tvMoneyM = (TextView) findViewById(R.id.tv_nearby_bike_money_m);//金额
        tvBikePZHM = (TextView) findViewById(R.id.tv_nearby_order_bikepzh_m);//车辆牌照号
        tvState = (TextView) findViewById(R.id.tv_nearby_order_state);//状态
        //预约
        linMyOrder = (LinearLayout) findViewById(R.id.lin_map_lin_order);//预约
        tvMyOrderSBH = (TextView) findViewById(R.id.tv_nearby_mysbh_order);//识别号
        tvMyOrderAddr = (TextView) findViewById(R.id.tv_nearby_address_order);//预约地址
        tvMyOrderTime = (TextView) findViewById(R.id.tv_nearby_order_time);//剩余时间
        tvMyOrderCancel = (TextView) findViewById(R.id.tv_nearby_order_cancel);//取消预约
        //微黄
        linMap = (LinearLayout) findViewById(R.id.lin_map_lin);
        tvMStandard = (TextView) findViewById(R.id.tv_nearby_bike_money);//微黄状态租赁费用
        tvWStandard = (TextView) findViewById(R.id.tv_nearby_bike_money_word);//微黄状态提示
        //寻车鸣笛
        tv_RingFindBike = (TextView) findViewById(R.id.tv_RingFindBike);
        pb_homeProgressbar = (ProgressBar) findViewById(R.id.pb_homeProgressbar);


        mapView = (MapView) findViewById(R.id.map_nearby);
        // MapView needs the saved state passed in before the map is used.
        mapView.onCreate(savedInstanceState);

        scan_coupon.setOnClickListener(this);
        tvMyOrderCancel.setOnClickListener(this);
        tv_RingFindBike.setOnClickListener(this);
        linHandLock.setOnClickListener(this);
        linMap.setVisibility(View.GONE);//微黄
        linHand.setVisibility(View.GONE);//骑车界面
        linMyOrder.setVisibility(View.GONE);//预约界面

        // A caller can pass mHide, mHide1 or mHide2 to clear parts of the ride or reservation
        // state on arrival. A missing extra becomes "TAG", so the contains checks below never run
        // on null and simply do nothing.
        mHideStr = getIntent().getStringExtra("mHide");
        if (mHideStr == null) mHideStr = "TAG";
        else if (mHideStr.contains("消失")) {
            if (timerKeep != null) {
                timerKeep.cancel();
                timerKeep = null;
            }
            if (timerTaskKeep != null) {
                timerTaskKeep = null;
            }
            minuteKeep = 0;
            secondKeep = 0;
            PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH", "");
            PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH2", "");
            linHand.setVisibility(View.GONE);
            linMyOrder.setVisibility(View.GONE);
            end_of_cycling.setVisibility(View.GONE);
            imgScan.setVisibility(View.VISIBLE);
        }

        mHideAuditStr = getIntent().getStringExtra("mHide1");
        if (mHideAuditStr == null) mHideAuditStr = "TAG";
        else if (mHideAuditStr.contains("审核通过隐藏")) {
            if (timerKeep != null) {
                timerKeep.cancel();
                timerKeep = null;
            }
            if (timerTaskKeep != null) {
                timerTaskKeep = null;
            }
            minuteKeep = 0;
            secondKeep = 0;
            PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH", "");
            PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH2", "");
            linHand.setVisibility(View.GONE);
            System.out.println("/////////////");
        }
        mHideOrderStr = getIntent().getStringExtra("mHide2");
        if (mHideOrderStr == null) mHideOrderStr = "TAG";
        else if (mHideOrderStr.contains("预约视图没有")) {
            MyApplication.myPolyLines.clear();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask = null;
            }
            imgRefresh.setVisibility(View.VISIBLE);
            imgLoaction.setVisibility(View.VISIBLE);
            linMap.setVisibility(View.GONE);//微黄
            linMyOrder.setVisibility(View.GONE);//预约界面
            PreferenceUtil.getInstance(NearByActivity.this).setBoolean("myCountDownTag", true);
            PreferenceUtil.getInstance(NearByActivity.this).setString("myOrderTag", "");
            minuteKeep = 0;
            secondKeep = 0;
            PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH", "");
            PreferenceUtil.getInstance(NearByActivity.this).setString("myBIkePZH2", "");
            System.out.println("/////////////");
        }

        // The update check runs only when kmfFirst_start is not yet 1, and storing 1 keeps later
        // onCreate calls from repeating it until onDestroy or the back key reset the value.
        if (bfirst != 1) {
            checkUpdate();
            PreferenceUtil.getInstance(NearByActivity.this).setInt("kmfFirst_start", 1);
        }
        // These dialogs only prompt the user. Choosing cancel in either of them finishes the
        // activity and exits the process.
        initNotify();

        initGPS();
        // Asynchronous: its callback can later change the riding panel, the stored plates and
        // openTag, so the visibility set just below may be overwritten once the server answers.
        getRecordInfo();
        // A stored plate under either key means a ride was in progress, so the riding panel is
        // shown again and the ride clock is restarted from the stored open time.
        mGetBikePZH1 = PreferenceUtil.getInstance(NearByActivity.this).getString("myBIkePZH", "");
        mGetBikePZH2 = PreferenceUtil.getInstance(NearByActivity.this).getString("myBIkePZH2", "");
        if (mGetBikePZH1.equals("") && mGetBikePZH2.equals("")) linHand.setVisibility(View.GONE);
        else if (mGetBikePZH1.equals("") && mGetBikePZH2.equals("")) linHand.setVisibility(View.GONE);

        else {
            if (machineLock) {
                linHand.setVisibility(View.VISIBLE);
                imgScan.setVisibility(View.GONE);
                end_of_cycling.setVisibility(View.VISIBLE);
            } else {
                linHand.setVisibility(View.VISIBLE);
                imgScan.setVisibility(View.GONE);
                end_of_cycling.setVisibility(View.GONE);
            }
            bikePZH = PreferenceUtil.getInstance(NearByActivity.this).getString("myBIkePZH", "");
            tvBikePZHM.setText(bikePZH);
            // Example: mOpenTime 1000 and now 1125 give mGetDTime 125. The first tick increments
            // it to 126 and shows 2 min 6 s.
            mGetOpenTime = PreferenceUtil.getInstance(NearByActivity.this).getLong("mOpenTime", exitTime);
            mGetNowTime = System.currentTimeMillis() / 1000;
            mGetDTime = mGetNowTime - mGetOpenTime;
            String textValue = PreferenceUtil.getInstance(NearByActivity.this).getString("disposeText", "正在用车");
            tvState.setText(textValue);

            if (timerKeep != null) {
                timerKeep.cancel();
                timerKeep = null;
            }
            if (timerTaskKeep != null) {
                timerTaskKeep = null;
            }
            secondKeep = (int) mGetDTime;
            timerTaskKeep = new TimerTask() {
                @Override
                public void run() {
                    Message msgKeep = new Message();
                    msgKeep.what = 888;
                    handlerKeep.sendMessage(msgKeep);
                }
            };
            timerKeep = new Timer();
            // A delay of 0 makes the first tick come at once and then every 1000 ms; each tick
            // only posts to handlerKeep, because the view must be changed on the main thread.
            timerKeep.schedule(timerTaskKeep, 0, 1000);
        }

        imgBack = (ImageView) findViewById(R.id.image_back_nearby);
        // Back arrow: a logged-in user goes to HomeActivity. The countdown timer is stopped and
        // myOrderTag is set to "success" so that the next onCreate does not wipe the reservation
        // flags. A user who is not logged in is sent to the login screen.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userTel = PreferenceUtil.getInstance(NearByActivity.this).getUserTel("");
                realname = PreferenceUtil.getInstance(NearByActivity.this).getString("mFullName", "");
                if (!userTel.equals("")) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    if (timerTask != null) timerTask = null;
                    PreferenceUtil.getInstance(NearByActivity.this).setString("myOrderTag", "success");
                    CommonUtil.gotoActivity(NearByActivity.this, HomeActivity.class, false);
                } else {
                    Toast.makeText(NearByActivity.this, "您未登录，请先登录！", Toast.LENGTH_SHORT).show();
                    CommonUtil.gotoActivity(NearByActivity.this, LoginActivity.class, false);
                }
            }
        });
        // initData fetches aMap and registers the click, marker and location listeners.
        // initListener then styles the map and creates routeSearch and mCloudSearch, which
        // searchByBound needs on the next lines.
        initData();
        initListener();
        latitude = MyApplication.Latitude;
        longitude = MyApplication.Longitude;
        searchByBound();

    }

    /**
     * Looks up the user's membership by phone number with a 3000 ms timeout and keeps the server
     * Message in VIPMessage. A failure is ignored and VIPMessage stays null.
     */
    private void getMemberShip() {
        userTel = PreferenceUtil.getInstance(getApplicationContext()).getUserTel("");
        String memberShipURL = HttpURL.URL_MEMBERSHIP + "?userName=" + userTel;
        HttpUtils mUtils = new HttpUtils(3000);
        mUtils.configCurrentHttpCacheExpiry(1000);
        mUtils.send(HttpRequest.HttpMethod.GET, memberShipURL, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException arg0, String arg1) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    if (!responseInfo.result.equals(null)) {
                        JSONObject mObject = new JSONObject(responseInfo.result);
                        VIPMessage = mObject.getString("Message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Membership message from getMemberShip; this class never reads it back.
     */
    private String VIPMessage;

    /**
     * 周边查询
     */
    public void searchByBound() {
        // Searches a circle of 2000 m around latitude and longitude with one page of up to 1000
        // items. The answer arrives in onCloudSearched, which accepts it only if its query equals
        // mQuery. Because each call replaces mQuery, an answer to an older search is dropped.
        items.clear();
        CloudSearch.SearchBound bound = new CloudSearch.SearchBound(new LatLonPoint(latitude, longitude), 2000);
        try {

            mQuery = new CloudSearch.Query(mTableID, mKeyWord, bound);

            mQuery.setPageSize(1000);
            mCloudSearch.searchCloudAsyn(mQuery);
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向服务器请求活动数据
     */
    private void getActiveData() {
        // Fetches the activity list. An empty list stores mySize 0. When the list is not empty and
        // the stored mInto flag is true, mySize is raised to the new count: a stored 2 with 3
        // activities becomes 3, while 1 activity leaves it at 2. Network failures change nothing.
        HttpUtils mUtils = new HttpUtils();
        mUtils.send(HttpRequest.HttpMethod.GET, HttpURL.URL_GETKMACTIVITY, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (!responseInfo.result.equals(null)) {
                    try {
                        JSONArray mArray = new JSONArray(responseInfo.result);
                        aSize = mArray.length();
                        if (aSize == 0) {
                            mySize = aSize;
                            PreferenceUtil.getInstance(NearByActivity.this).setInt("mySize", mySize);
                        } else if (aSize > 0) {
                            mInto = PreferenceUtil.getInstance(NearByActivity.this).getBoolean("mInto", false);
                            System.out.println("/////////" + mInto);
                            if (mInto) {
                                PreferenceUtil.getInstance(NearByActivity.this).setInt("aSize", aSize);
                                mASize = PreferenceUtil.getInstance(NearByActivity.this).getInt("mySize", 0);

                                System.out.println("/////////" + mASize);
                                if (aSize > mASize) {
                                    PreferenceUtil.getInstance(NearByActivity.this).setInt("mySize", aSize);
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

    //手机通知栏未开启时给予提示
    private void initNotify() {
        // Runs only on API level 20 and above. When isNotificationEnabled reports false, the
        // dialog either opens this app's system details page or, on cancel, finishes the activity
        // and ends the process.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            boolean notificationsEnabled = isNotificationEnabled(this);
            if (!notificationsEnabled) {
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
                dialog.setTitle("通知栏");
                dialog.setMessage("请打开通知栏推送");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent localIntent = new Intent();
                        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(localIntent, 0);

                    }
                });
                dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                        System.exit(0);
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * 广告初始化
     */
    private void getKMActivity() {
        // Builds the full-screen ad dialog and loads kmDetail into it with BitmapUtils. Tapping
        // the image opens ADDialogActivity with detailADURL; the close button or a touch outside
        // cancels it. The dialog is shown before showAD answers, so it can appear briefly even
        // when the server then turns ads off.
        kmDialog = new Dialog(this, R.style.edit_AlertDialog_style);
        kmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        kmDialog.setContentView(R.layout.activity_start_dialog);
        kmImageView = (ImageView) kmDialog.findViewById(R.id.start_img);
        BitmapUtils bitmapUtils = new BitmapUtils(this);
        bitmapUtils.display(kmImageView, kmDetail);
        kmDialog.show();
        kmImagebButton = (ImageView) kmDialog.findViewById(R.id.btn_km);
        kmDialog.setCanceledOnTouchOutside(true);
        kmImagebButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kmDialog.cancel();
            }
        });
        kmImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detailIntent = new Intent(NearByActivity.this, ADDialogActivity.class);
                detailIntent.putExtra("detailURL", detailADURL);
                startActivity(detailIntent);
            }
        });
        showAD();
    }

    /**
     * 是否显示广告
     */
    private void showAD() {
        // Cancels kmDialog when the reply holds the expected status text and its Message is "0".
        // Any other reply, or a failed request, leaves the dialog up.
        HttpUtils mUtils = new HttpUtils();
        mUtils.send(HttpRequest.HttpMethod.GET, HttpURL.URL_GETSHOWAD, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (!responseInfo.result.equals(null) && responseInfo.result.contains("0037")) {
                    try {
                        JSONObject mObjectAD = new JSONObject(responseInfo.result);
                        String showNum = mObjectAD.optString("Message");
                        System.out.println(showNum + "-----woshixianshi");
                        if (showNum.equals("0")) {
                            kmDialog.cancel();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
	/**
	 * Ride start time from the server in seconds. getRecordInfo uses it as the open time when no
	 * local mOpenTime is stored.
	 */
	private long mGetTimeNet = 0l;
	private String versionUrl;
	private String versionCurrent;
	private String versionUpdate;
	private String msgMessage;
	private Map<String, String> map = null;
	private List<Map.Entry<String, String>> mapList = null;
	private String getRecordURL;
	/**
	 * Appended to the sorted parameter string before hashing in every signed request of this
	 * class.
	 */
	private String privateKey = AppComm.Key;
	private String subString;
	private String sign32;
	private String mapSort;
	private String timeStr;
	private String mTimeStr;
	private String getBCBURL;
	private String isDeal;
	private String reasonStr;
	private String deviceNum;

	/**
	 * Page number sent to the paged endpoints in getHandCloseBike and getData; it stays 1.
	 */
	private int page = 1;

	/**
	 * Fetches the ad list and uses its first entry's image and url. An empty array makes get(0)
	 * throw a JSONException, which is caught, so no dialog appears.
	 */
	private void getKMActivity1() {
		HttpUtils mUtils = new HttpUtils();
		mUtils.send(HttpRequest.HttpMethod.GET, HttpURL.URL_GETSHOWADTWO, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				if (result.result != null) {
					try {
						JSONArray mArray = new JSONArray(result.result);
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

	/**
	 * Compares the server's Version with this package's versionName. The timeouts are 5000 ms with
	 * no retry, and a failed request shows nothing.
	 */
	private void checkUpdate() {
		versionUrl = HttpURL.URL_UPDATE;
		HttpUtils mUtils = new HttpUtils();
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
								versionCurrent = packInfo.versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							if (versionCurrent != null && versionUpdate != null) {
								// split takes a regular expression, so the dot is escaped.
								// Example: installed 1.2.9 against server 1.3.0 has an equal first
								// part and 3 > 2 in the second, so the dialog is shown.
								String[] vc = versionCurrent.split("\\.");
								String[] vu = versionUpdate.split("\\.");
								// Compares major, then minor, then patch, and shows the dialog
								// only when the server's version is higher. Both strings need at
								// least three dot-separated numeric parts. A shorter or
								// non-numeric one ends the check without a dialog.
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
					} catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * OK goes to the store through intit_getClick; cancel only closes the dialog.
	 */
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

	/**
	 * When the named store app is installed, its details page for this package opens there.
	 * Otherwise the download page is opened with ACTION_VIEW in whatever app handles it.
	 */
	private void intit_getClick() {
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
		// An empty appPkg returns at once. The new-task flag is needed because the caller passes
		// the application context, which cannot start an activity without it. Any exception, such
		// as no app handling market links, is printed and swallowed.
		try {
			if (TextUtils.isEmpty(appPkg))
				return;
			Uri uri = Uri.parse("market://details?id=" + appPkg);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (!TextUtils.isEmpty(marketPkg))
				intent.setPackage(marketPkg);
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
			// Copies every installed package name into a list and checks whether the requested
			// name is among them; a null package list gives false.
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packageName);// 判断pName中是否有需要检测的包名
	}

	/**
	 * Reads the hidden AppOpsManager method and notification op constant by reflection, then asks
	 * whether this uid and package may post notifications. The result is true only for
	 * MODE_ALLOWED. Any reflection failure falls through to false, which makes initNotify show its
	 * prompt. The argument passed to get is ignored because the field is static.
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

	/**
	 * Checks only the GPS provider. OK opens the location settings; cancel finishes the activity
	 * and ends the process.
	 */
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

	/**
	 * Asks the server whether the user has a ride in progress. The signed string sorts its keys as
	 * ts, uid, userid and looks like ts=T&uid=110&userid=U plus the private key before MD5. userid
	 * travels both in the query and as a header.
	 */
	private void getRecordInfo() {
		userTel = PreferenceUtil.getInstance(NearByActivity.this).getUserTel("");
		getRecordURL = HttpURL.URL_GETRECORDINFO + "?userid=" + userTel;
		long recordTime = System.currentTimeMillis() / 1000;
		String recordDiffTime = String.valueOf(recordTime);
		map = new HashMap<String, String>();
		map.put("userid", userTel);
		map.put("ts", recordDiffTime);
		map.put("uid", "110");
		mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		Collections.sort(mapList, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> mapping1, Map.Entry<String, String> mapping2) {
				return mapping1.getKey().compareTo(mapping2.getKey());
			}
		});
		// 按键名排序拼接参数，再加私钥做MD5签名
		String mapAll = "";
		for (Map.Entry<String, String> mapping : mapList) {
			mapSort = mapping.getKey() + "=" + mapping.getValue();
			String element = mapSort + "&";
			mapAll = mapAll + element;
		}
		// The map always has entries, so the string ends in '&'; dropping that last character
		// gives the exact signed text.
		subString = mapAll.substring(0, mapAll.length() - 1);
		String all = subString + privateKey;
		sign32 = MyMD5.md5(all);

		RequestParams params = new RequestParams();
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
				// Status "1" on the first record means an open ride: openTag is stored true, the
				// riding panel is restored and the ride clock restarts. Any other status, or an
				// error body with a Code, clears the stored plates and openTag.
				if (!result.result.equals(null) && result.result.contains("status")) {
					try {
						JSONArray mArray = new JSONArray(result.result);
						JSONObject mObject = (JSONObject)mArray.get(0);
						if (mObject.optString("status").equals("1")) {
							timeStr = mObject.optString("startpointtime");
							// Keeps the part before the first '.', so fractional seconds are
							// dropped, and replaces the 'T' separator with a space before
							// TimeStampUtil parses it. The result is divided by 1000 so it is in
							// seconds like the other times.
							String[] timeStrarr = timeStr.split("\\.");
							mTimeStr = timeStrarr[0].replace("T", " ");
							mGetTimeNet = TimeStampUtil.getMyStringToDate(mTimeStr) / 1000;
							System.out.println(mGetTimeNet);
							PreferenceUtil.getInstance(NearByActivity.this).setBoolean("openTag", true);
							machineLock = PreferenceUtil.getInstance(NearByActivity.this).getBoolean("machineLock",
									false);
							if (machineLock) {
								linHand.setVisibility(View.VISIBLE);
								imgScan.setVisibility(View.GONE);
								end_of_cycling.setVisibility(View.VISIBLE);
							} else {
								linHand.setVisibility(View.VISIBLE);
								imgScan.setVisibility(View.GONE);
								end_of_cycling.setVisibility(View.GONE);
							}
							// Asks for the latest manual-lock report so its review state can
							// replace the status text.
							getHandCloseBike();

							bikePZH = mObject.optString("equipmentname");// 设备名称
							tvBikePZHM.setText(bikePZH);
							mGetOpenTime = PreferenceUtil.getInstance(NearByActivity.this).getLong("mOpenTime",
									exitTime);
							// With no locally stored open time (still the default of 0), the
							// server's start time is used, so a ride started on another install
							// still shows a correct elapsed time.
							if (mGetOpenTime <= 0l) {
								mGetOpenTime = mGetTimeNet;
							}
							mGetNowTime = System.currentTimeMillis() / 1000;
							mGetDTime = mGetNowTime - mGetOpenTime;// 算出已用车的时间间隔（秒）
							String textValue = PreferenceUtil.getInstance(NearByActivity.this).getString("disposeText",
									"正在用车");
							tvState.setText(textValue);

							if (timerKeep != null) {
								timerKeep.cancel();
								timerKeep = null;
							}
							if (timerTaskKeep != null) {
								timerTaskKeep = null;
							}
							secondKeep = (int) mGetDTime;
							timerTaskKeep = new TimerTask() {
								@Override
								public void run() {
									Message msgKeep = new Message();
									msgKeep.what = 888;
									handlerKeep.sendMessage(msgKeep);
								}
							};
							timerKeep = new Timer();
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

	/**
	 * Fetches the newest manual-lock report. isdeal "2" shows and stores the rejected text, "1"
	 * stops the ride clock and clears the stored plates, and "0" shows and stores the in-progress
	 * text. A body without rownum is read as an error object and also clears the plates.
	 */
	private void getHandCloseBike() {
		userTel = PreferenceUtil.getInstance(NearByActivity.this).getUserTel("");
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
							// Only the first record is read. An empty array makes get(0) throw,
							// and the JSONException is caught.
							JSONObject mObject = (JSONObject) mArray.get(0);
							isDeal = mObject.optString("isdeal");
							if (isDeal.equals("2")) {
								isDeal = "审核被拒绝";// 2不成功
								tvState.setText(isDeal);
								// Storing the text under disposeText lets onCreate and
								// getRecordInfo show the same status after a restart.
								PreferenceUtil.getInstance(NearByActivity.this).setString("disposeText", isDeal);
								String bikePZH = PreferenceUtil.getInstance(NearByActivity.this).getString("myBIkePZH",
										"");// 车牌号
								tvBikePZHM.setText(bikePZH);
								reasonStr = mObject.optString("reason");// 不成功原因登记拒绝原因
							} else if (isDeal.equals("1")) {
								isDeal = "审核已通过";// 1成功
								reasonStr = "";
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
							// The device number is kept for every isdeal value, including the
							// approved one.
							deviceNum = mObject.optString("qrcodenum");// 设备编号
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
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
	/**
	 * Created in initListener; walk route results come back to onWalkRouteSearched.
	 */
	private RouteSearch routeSearch;
	private AMap aMap;
	private UiSettings mUiSettings;// 定义一个UiSettings对象 内部控制控件 右键按钮 控件是否显示等等
	/**
	 * Both colours have alpha 0, so the accuracy circle around the location dot is drawn fully
	 * transparent.
	 */
	private final static int STROKE_COLOR = Color.argb(0, 3, 145, 255);
	private final static int FILL_COLOR = Color.argb(0, 0, 0, 180);
	private MyLocationStyle myLocationStyle;
	/**
	 * Camera target from the last move that finished. It is the start of walking routes for
	 * clicked markers and the point passed to getCloudsData.
	 */
	private LatLng mGetLatLng;// 中心点
	/**
	 * Centre of the last bike fetch, set in getCloudsData; camera moves are measured against it to
	 * decide whether to reload.
	 */
	private LatLng mGDisLatLng;// 中心点
	private String myCLatLon;// 经纬度
	private String gBSBURL;
	private String mySeqNo;
	private List<Object> mdataList = new ArrayList<Object>(); // 云图上获取的数据
	 /**
     * 定时器
     */
    private Timer pswTimer;
    /**
     * Built once when the field is set up; after each ride the task replaces itself, because a
     * TimerTask cannot be scheduled a second time.
     */
    private TimerTask timerTaskPsw = newPswTask();

    /** 机械锁骑行中一直运行；骑行结束（openTag 为 false）后结束 pswTimer，并为下次开锁备好新任务 */
    private TimerTask newPswTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. Once openTag is false, pswTimer is cancelled and set
                // to null, which also makes the back key use the two-press exit again, and a fresh
                // task is prepared for the next code-entry unlock.
                if (!PreferenceUtil.getInstance(NearByActivity.this).getBoolean("openTag", false)) {
                    pswTimer.cancel();
                    pswTimer = null;
                    timerTaskPsw = newPswTask();
                }
            }
        };
    }
	/**
	 * Marker pinned to the screen centre. Its title shows the nearby bike count, and
	 * startJumpAnimation bounces it.
	 */
	Marker screenMarker = null;
	private boolean myFlag = true;// 第一次进入时只调用一次云图
	private boolean openTag = false;
	 /**
	  * Reservation time in seconds read from the server in getOrderBikeData.
	  */
	 long startTime;//计时开始
	 Marker myAddMarker;

	/**
	 * Restores a reservation already held on the server. For each record it shows the reservation
	 * panel, resumes the countdown, marks the bike and asks for a walking route from the device
	 * location. mycancelTag is set first so that the route result is drawn as the reservation
	 * route.
	 */
	private void getOrderBikeData() {
		userTel = PreferenceUtil.getInstance(this).getUserTel("");

		gBSBURL = HttpURL.URL_GetORDERBIKEB + "?userId=" + userTel;
		HttpUtils mUtils = new HttpUtils();
		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.send(HttpRequest.HttpMethod.GET, gBSBURL, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(NearByActivity.this, "请求失败,请检查网络！", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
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
							
							 startTime=TimeStampUtil.getMyStringToDate(orderTime)/1000;
							 System.out.println(startTime);
							linMyOrder.setVisibility(View.VISIBLE);
							// myCountdown either resumes from the stored deadline or, if that has
							// passed, cancels the reservation.
							myCountdown();
							PreferenceUtil.getInstance(NearByActivity.this).setString("myOrderTag", "success");
							tvMyOrderCancel.setText("取消预约");
							tvMyOrderSBH.setText("牌照号：" + bikePZ);
							tvMyOrderAddr.setText(bikeAddress);
							imgRefresh.setVisibility(View.GONE);
							imgLoaction.setVisibility(View.GONE);
							scan_coupon.setVisibility(View.GONE);
							tv_scan_coupon.setVisibility(View.GONE);
							// Removing the map click listener keeps a tap on the map from clearing
							// the reservation route.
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
							RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault);
							routeSearch.calculateWalkRouteAsyn(query);// 异步路径规划步行模式查询
							// These flags block reloads on camera moves and early-return marker
							// clicks until the reservation ends.
							myNewRoute=true;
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
		// initData normally fetches aMap first, so this block only runs when it has not.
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
		// Settings are applied to this style object after it is passed in, and it is passed in
		// again below, so the later stroke and fill settings take effect.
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

		// Markers added before the map has loaded may not show, so the centre marker is added only
		// in this callback.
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
				// Fires after every pan or zoom ends. The first time it zooms to level 15 and
				// loads everything; later it reloads only when the centre has moved far enough.
				aMap.setMyLocationEnabled(true);
				LatLng myChageLatLng = cameraPosition.target;
				mGetLatLng = myChageLatLng;
				// myFlag is true on the first camera stop and again after the location button.
				// That path zooms to 15, loads bikes and stations around the target, stores it as
				// the app-wide position and restores any reservation.
				if (myFlag) {
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myChageLatLng, 15));
					myFlag = false;
					showProgressDialog();
					getCloudsData(mGetLatLng);
					MyApplication.Latitude = myChageLatLng.latitude;
					MyApplication.Longitude = myChageLatLng.longitude;
					latitude = myChageLatLng.latitude;
					longitude = myChageLatLng.longitude;
					searchByBound();
					if (myNewRoute) {
						getOrderBikeData();
					}
				} else {
					// Example: a drag of 600 m from the last fetch centre clears the map, re-adds
					// the centre marker and fetches again; a drag of 300 m changes nothing.
					// Reloads are skipped while a reservation route is shown.
					float distance = AMapUtils.calculateLineDistance(mGDisLatLng, myChageLatLng);

					if ( !myNewRouteOut&&!(distance < 500)) {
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
				// The centre marker bounces after every camera stop, whether or not data was
				// reloaded.
				startJumpAnimation();
			}
		});
	}

	/**
	 * 在地图上添加marker
	 */
	private void addMarkersToMap() {
		addMarkerInScreenCenter();
	}

	/**
	 * Converts the camera target to screen pixels and pins a new marker there so it stays centred
	 * while the map moves. Z index 100 keeps it above bike markers. aMap.clear(true) removes it as
	 * well, which is why every clearing path calls this again.
	 */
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

	    // Moves the marker's target 125 dp up on screen and animates towards it for 600 ms. The
	    // interpolator goes 0 at the start, 0.5 halfway, and 0 again at the end (0.5 - sqrt(0.5 *
	    // 0.5)), so the marker rises about half of the 125 dp and drops back to where it started.
	    if (screenMarker != null) {
	        //根据屏幕距离计算需要移动的目标点
	        final com.amap.api.maps.model.LatLng latLng = screenMarker.getPosition();
	        Point point = aMap.getProjection().toScreenLocation(latLng);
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
	    // Rounds to the nearest pixel: at density 3.0, 125 dp gives 375.5, which truncates to 375.
	    float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 请求云图数据
	 * 
	 * @param mGetLatLng
	 */
	private void getCloudsData(LatLng mGetLatLng) {
		// openTag and machineLock are read fresh from preferences. During a ride this only
		// dismisses the progress dialog and hides the refresh and scan buttons, with no request.
		// Otherwise it fetches the bikes around the given point and draws a marker for each.
		openTag = PreferenceUtil.getInstance(this).getBoolean("openTag", false);
		machineLock = PreferenceUtil.getInstance(this).getBoolean("machineLock", false);
		mdataList.clear();
		linMap.setVisibility(View.GONE);
		if (mGetLatLng == null || mGetLatLng.equals("")) {
		} else {
				if (openTag) {
					dissmissProgressDialog();
					 imgRefresh.setVisibility(View.GONE);
					 imgScan.setVisibility(View.GONE);
				} else {
					 imgRefresh.setVisibility(View.VISIBLE);
					 imgScan.setVisibility(View.VISIBLE);
					end_of_cycling.setVisibility(View.GONE);
					// Stored as longitude then latitude.
					myCLatLon = mGetLatLng.longitude + "," + mGetLatLng.latitude;
					mGDisLatLng = mGetLatLng;
					String getCloudsDataURL = HttpURL.URL_GETMYMAPDATA + "?Longitude=" + mGetLatLng.longitude
							+ "&Latitude=" + mGetLatLng.latitude;
					HttpUtils mUtils = new HttpUtils();
					mUtils.configCurrentHttpCacheExpiry(1000);
					// One retry on failure; a failure shows a toast and closes the progress
					// dialog.
					mUtils.configRequestRetryCount(1);
					mUtils.send(HttpRequest.HttpMethod.GET, getCloudsDataURL, new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(NearByActivity.this, "请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
							dissmissProgressDialog();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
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
										// An entry without a position gets no marker.
										if (mDLatLat.equals("") || mDLatLon.equals("")) continue;
										double mDataLat = Double.valueOf(mDLatLat);
										double mDataLon = Double.valueOf(mDLatLon);
										LatLng latLng = new LatLng(mDataLat, mDataLon);
										if (aMap != null) {
											myAddMarker=aMap.addMarker(new MarkerOptions().position(latLng)
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_marker))
													.title(deviceNum).snippet(mDataAdress));
										
										}
									}
									// The count is the array length, so entries skipped for
									// missing coordinates are still counted: 5 records with one
									// lacking a position show 5 but draw 4 markers. onMarkerClick
									// ignores a marker whose title contains this nearby-bikes
									// text.
									screenMarker.setTitle("附近单车(" +mArray.length()+")");
									screenMarker.showInfoWindow();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								// Error bodies carry a Message, which is shown as is.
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
							// Reached after both the marker and the error branch, so the progress
							// dialog shown by the caller always closes on success.
							dissmissProgressDialog();
						}
					});
				}

		}

	}

	/**
	 * 双击返回键退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a code-entry ride timer runs, back sends the task to the background. Otherwise a
		// first press shows a hint, and a second press within 2000 ms finishes each activity in
		// activityList. Every back press then stores openTag false and kmfFirst_start 0, even when
		// the task was only moved back.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (pswTimer != null) {
				moveTaskToBack(true);
			} else if (pswTimer == null) {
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
			PreferenceUtil.getInstance(NearByActivity.this).setBoolean("openTag", false);
			PreferenceUtil.getInstance(NearByActivity.this).setInt("kmfFirst_start", 0);
			handled=true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			moveTaskToBack(true);
			Toast.makeText(this, "请双击返回键退出", Toast.LENGTH_SHORT).show();
			handled=true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	/**
	 * Bound in initNearBy; hidden during a code-entry ride and shown again when the ride ends.
	 */
	private ImageView imgHelp, imgreport;

	/**
	 * Device number taken from the scanned text and used in the lock URL and the signature.
	 */
	private String myGetScanResult;

	private String scanResult; 



	private String lockURL, lockOpenOrClose;
	private String handLock;


	private String diffTime;

	private String mResult, endResult;

	private String mapTSort, subStr, mSign32,mMessage;

	private String password1, password2, password3, password4;
    long mOpenTime, mTime;

	/**
	 * Handles three returns. Request 0 with RESULT_OK is a scanned bike code from CaptureActivity.
	 * Request 333 with RESULT_OK is a scanned coupon. Request 0 with result code 123456 is a bike
	 * number typed by hand.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 处理扫描结果（在界面上显示）
		if (requestCode == 0 && resultCode == RESULT_OK) {
			scanResult = data.getExtras().getString("result");

			// Text shorter than 3 characters is treated as a bad scan and nothing is sent.
			if (scanResult.length() < 3) {
				Toast.makeText(NearByActivity.this, "扫码错误，请重试！",
						Toast.LENGTH_SHORT).show();
				return;
			} else if (scanResult.contains("=")) {
				myGetScanResult = scanResult.split("=", -1)[1];
			} else {
				myGetScanResult = scanResult;
			}

			// First asks whether the device needs a code-entry lock. A body containing "true" only
			// tells the user to type the number. A body containing "false" goes on to the signed
			// unlock request.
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
								// Unlock URL with the user, the device and the current app-wide
								// position.
								lockOpenOrClose = "/Onlock";
								lockURL = HttpURL.URL_LOCK + lockOpenOrClose
										+ "?userid=" + userTel + "&deviceno="
										+ myGetScanResult + "&Lon="
										+ MyApplication.Longitude + "&Lat="
										+ MyApplication.Latitude;

								mTime = System.currentTimeMillis() / 1000;
								diffTime = String.valueOf(mTime);
								// The signed keys sort as deviceno, ts, uid, userid. Only sign, ts
								// and uid are sent as headers; the rest travel in the query.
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
												// A success needs the status text, "true" and the
												// success word all in the body.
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
													} catch (JSONException e) {
														e.printStackTrace();
													}
														// The ride state is saved to preferences even if the
														// body was not valid JSON, since only the Message
														// read sits in the try.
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
														// The unlock time in seconds is stored so that a
														// later onCreate can rebuild the ride clock from it.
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

														
														// The clock starts at zero for a new ride;
														// myKeepTime then ticks with message 999.
														minuteKeep = 0;
														secondKeep = 0;
														myKeepTime();
														MyApplication.myPolyLines
																.clear();

														// Starting a ride ends any reservation countdown and
														// its route.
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
														// Clears every marker and route but keeps the
														// location layer, then puts the centre marker back.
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

														// openTag was just stored true, so this call only
														// closes the progress dialog shown above and hides
														// refresh and scan; it fetches nothing.
														getCloudsData(mGetLatLng);
														CommonUtil
																.gotoActivity(
																		NearByActivity.this,
																		com.lorrolia.sushenBike.activity.GetRidingRecordActivity.class,
																		false);
												} else if (arg0.result
														.contains("XXX")) { // 该车为机械锁，请手动输入单车编号开锁
													// This body marks a code-entry lock, so the user is
													// told to type the bike number by hand.
													Toast.makeText(
															NearByActivity.this,
															"该车为机械锁，请手动输入单车编号开锁",
															Toast.LENGTH_SHORT)
															.show();
												} else if (arg0.result
														.contains("true")
														&& arg0.result
																.contains("JX")) {
													// machineLock is stored true before the code length
													// is checked. A Message that does not have exactly 4
													// characters after trimming leaves the code panel
													// hidden and openTag unchanged.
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
															// pswTimer only watches openTag; while it is
															// non-null, the back key sends the app to the
															// background instead of exiting.
															pswTimer = new Timer();
															pswTimer
																	.schedule(
																			timerTaskPsw,
																			1000,
																			1000);
															// During a code-entry ride, the scan, refresh,
															// location, coupon, report and help controls are
															// hidden, and the fault and end-ride buttons are
															// shown.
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

															password1 = password[0];
															password2 = password[1];
															password3 = password[2];
															password4 = password[3];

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
													
														// Some errors come back as a quoted, escaped JSON
														// string. The backslashes are removed and then the
														// first and last characters, so
														// "{\"Message\":\"m\"}" in quotes becomes
														// {"Message":"m"}. A body naming BalanceF opens the
														// recharge screen instead of a toast.
														try {
															if (arg0.result.contains("\\")) {
																mResult = arg0.result.replace("\\", "");
																endResult = mResult.substring(1, mResult.length() - 1);
																JSONObject eObject = new JSONObject(endResult);
																mMessage = eObject.optString("Message");
																Toast.makeText(NearByActivity.this, mMessage, Toast.LENGTH_SHORT).show();
																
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
			// Sends the user and the scanned card number with an 8000 ms timeout and shows the
			// server Message in a dialog. A failed request shows nothing.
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
			
				// Typed numbers skip the lock-type check and go straight to the signed unlock
				// request built the same way as the scan path.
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

									// Here the state changes are inside the try, so a success body
									// that is not valid JSON stores nothing. In the scan path they
									// run regardless.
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

											password1 = password[0];
											password2 = password[1];
											password3 = password[2];
											password4 = password[3];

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
											Toast.makeText(NearByActivity.this, mMessage, Toast.LENGTH_SHORT).show();
											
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
	/**
	 * Info-panel views for a clicked bike: distance, plate, address, walking time and the reserve
	 * button.
	 */
	private TextView tvDis, tvMySBH, tvAddress, tvMSBH, tvNearbyOrder;
	/**
	 * Set to 1 while a user-data request is in flight so repeated taps are ignored; both callbacks
	 * reset it to 0.
	 */
	private int chickFlag = 0;
	String myDepoistM, myBalanceM;
	private String differentTime, userDataURL;
	long time;
	/**
	 * Balance and deposit from the last user-data reply; both are also stored as strings for the
	 * order check in onClick.
	 */
	private double balance, mDeposit;

	/**
	 * 押金余额接口
	 */
	private void limitsOfScan() {
		// Signed user-data lookup before renting. A card number is required, or the real-name
		// screen opens. With a balance below 1 the recharge screen opens (0.5 goes there, 1.0 goes
		// to the scanner). Otherwise the scanner starts with request 0.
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
						LogUtils.i("yajinyajinyajin======" + mDeposit);
						LogUtils.i("yajinyajinyajinbalance======" + balance);
						PreferenceUtil.getInstance(getApplicationContext()).setString("mBalanceMoney", balance + "");// 余额
						PreferenceUtil.getInstance(getApplicationContext()).setString("mDepositMoney", mDeposit + "");// 押金
						String mCardNumber = mObject.optString("CardNumber");// 卡ID
						String mFullName = mObject.optString("FullName");// 用户姓名
						// org.json returns the text "null" for a JSON null, so that text is
						// treated as a missing card number too.
						if (!mCardNumber.equals("") && mCardNumber != null && !mCardNumber.equals("null")) {
							PreferenceUtil.getInstance(getApplicationContext()).setString("mFullName", mFullName);
							PreferenceUtil.getInstance(getApplicationContext()).setUserCARID(mCardNumber);
							if (balance < 1) {
								CommonUtil.gotoActivity(NearByActivity.this, AliPayRechargeCustomActivity.class, false);
							} else {
								Intent intent = new Intent(NearByActivity.this, CaptureActivity.class);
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
						// The escaped-error form here gets an extra hint about the phone clock,
						// since the signature includes the device timestamp.
						if (arg0.result.contains("\\")) {
							mResult = arg0.result.replace("\\", "");
							endResult = mResult.substring(1, mResult.length() - 1);
							JSONObject eObject = new JSONObject(endResult);
							mMessage = eObject.optString("Message");
							Toast.makeText(NearByActivity.this, mMessage + "请检查手机是否为当前时间并重试！", Toast.LENGTH_SHORT).show();
						} else {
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

	/**
	 * 押金余额接口
	 */
	private void limitsOfScanCoupon() {
		// Same lookup and checks as limitsOfScan, but it starts the scanner with request code 333,
		// so the result is handled as a coupon. It is called directly, without the prompt dialog.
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

	/**
	 * 初始化
	 */
	private void initNearBy() {
		// Binds the map-screen buttons and the info-panel views and routes their clicks to
		// onClick. onCreate relies on these fields being set before its intent checks.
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
		// Confirming sets chickFlag before starting the lookup, so taps made while it runs are
		// ignored. Closing leaves chickFlag at 0.
		final AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
		normalDialog.setTitle("小提示");
		normalDialog.setMessage("年卡客户单次骑行2小时内免费，超出部分正常收费");
		normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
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

	/**
	 * Shows the coupon server's message; OK only closes it.
	 */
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

	/**
	 * Each case begins with a view id, so adding a button needs both a listener in onCreate or
	 * initNearBy and a case here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The regional deposit request is sent on every tap, even when the user is not logged in.
		case R.id.img_scan_twoceode:// 扫码按钮
			/********* 押金与余额接口 ********/
			getDepositData();// 获取地区押金
			userTel = PreferenceUtil.getInstance(this).getUserTel("");
			if (!userTel.equals("")) {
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
		// Reloads bikes and stations around the last camera target without moving the camera.
		case R.id.img_refresh:// 刷新
			MyApplication.myPolyLines.clear();
			aMap.clear(true);
			addMarkerInScreenCenter();
			showProgressDialog();
			getCloudsData(mGetLatLng);
			searchByBound();
			mCloudTag = false;
			linMap.setVisibility(View.GONE);
			break;
		// Setting myFlag makes the next camera stop behave like the first one: zoom to 15, reload,
		// and try to restore a reservation. The location style is rebuilt with the same settings
		// as initListener.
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
		// The stored strings decide the path. An empty or "null" name opens the real-name screen,
		// an empty balance or one below 1 (for example "0.5") opens recharge, and otherwise the
		// reservation is submitted.
		case R.id.tv_nearby_order:// 下单
			userTel = PreferenceUtil.getInstance(this).getUserTel("");
			realname = PreferenceUtil.getInstance(this).getString("mFullName", "");
			myDepoistM = PreferenceUtil.getInstance(this).getString("mDepositMoney", "");// 押金
			LogUtils.i("押金押金押金======================" + myDepoistM);
			myBalanceM = PreferenceUtil.getInstance(this).getString("mBalanceMoney", "");// 余额
			if (userTel != null && !userTel.equals("")) {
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
		// The plate shown in the riding panel is passed to the manual-close screen.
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
					chickFlag = 1;
					limitsOfScanCoupon();// 除去租车的扫码
				}
			} else {
				Toast.makeText(this, "您未登录，请先登录！", Toast.LENGTH_SHORT).show();
				CommonUtil.gotoActivity(this, LoginActivity.class, false);
			}
			break;
		// Opens the dialer with the service number; the case then falls into default, which only
		// breaks.
		case R.id.home_service:// 客服电话
			Uri uri = Uri.parse("tel:4000000000");
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
		default:
			break;
		}
	}
	
	/**
	 * 响铃http地址 ringOURL
	 */
	private String ringOURL;

	/**
	 * SBH 设备号
	 */
	private String SBH;

	/**
	 * Position of the last clicked marker, sent as the reservation location by orderCommint.
	 */
	private double mCLat;
	private double mClon;

	/**
	 * Snippet (address) of the last clicked marker, sent as GpsAddress when reserving.
	 */
	private String markerLocation;

	private TextView mLocationErrText = null;

	private MyLocationManager mLocation = null;

	// 高德定位
	private AMapLocationClient mlocationClient;
	/**
	 * Title of the last clicked marker. orderCommint and cancelOrder send it as EquipmentName.
	 */
	private String mTitle;
	private String unLockURL;

	/**
	 * 当前需要车号以及返回信息
	 * 
	 */
	private String myPZH;
	double myCommintLon;
	double myCommintLat;
	private String myAddr;
	Dialog mDialog;
	/**
	 * Cancel endpoint used by cancelOrder.
	 */
	private String cancelOURL = HttpURL.URL_CANCELORDERBIKE;

	private String getCDURL;
	private int mDMoney;

	/**
	 * Hides the end-ride button while the request runs so it cannot be sent twice, and shows it
	 * again on failure. A position of exactly 0,0 is treated as no location fix and nothing is
	 * sent.
	 */
	private void endCycling() {
		end_of_cycling.setVisibility(View.GONE);
		lockOpenOrClose = "/TerminateRiding";
		unLockURL = HttpURL.URL_LOCK + lockOpenOrClose + "?userid=" + userTel + "&deviceno=" + bikePZH + "&usedTime=" + mMinutes + "&Lon=" + MyApplication.Longitude + "&Lat=" + MyApplication.Latitude;
		if(MyApplication.Longitude==0&&MyApplication.Latitude==0){
			Toast.makeText(this, "无定位，请稍候再试", Toast.LENGTH_SHORT).show();
			end_of_cycling.setVisibility(View.VISIBLE);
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
	    					// On the success word the ride clock stops, the stored plates and
	    					// openTag are cleared, and every map control returns while the riding
	    					// and code panels hide.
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
	/**
	 * Sent as usedTime when ending a ride; this class never assigns it after the declaration.
	 */
	int mMinutes = 1;

	/**
	 * Signed with only ts and uid, which sort as ts, uid. The reply's Code is stored as text under
	 * mCDCodeDeposit, with 0 if it is not a number. A body without Code stores an empty string,
	 * and a failure changes nothing.
	 */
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
		// Posts the form with state 3 for the sequence number and plate from the last reservation.
		// A success, or a message saying there is no active reservation, resets the map, the flags
		// and the countdown so the next reservation starts from 15:00. Any other message is only
		// shown.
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

	/**
	 * Reserves the last clicked bike. A reply containing UserId stops any old countdown, shows the
	 * reservation panel, starts a fresh countdown and asks for a walking route from the device
	 * location to the bike. mycancelTag makes that route draw as the reservation route.
	 */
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
								// getString throws when DeviceNo is missing; the catch then skips
								// the panel and route steps below.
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
										fromAndTo, RouteSearch.WalkDefault);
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
		// Asks the server to ring the reserved bike, with a 4000 ms timeout. Only messages other
		// than the success text are shown.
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
		// Runs before initListener, so it is usually this call that fetches aMap.
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
		}
		mUiSettings.setZoomControlsEnabled(false);
		aMap.setOnMapClickListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setOnMyLocationChangeListener(this);
		aMap.setInfoWindowAdapter(this);
		
		// The location error text is hidden at start.
		mLocationErrText = (TextView) findViewById(R.id.location_errInfo_text_nearby);
		mLocationErrText.setVisibility(View.GONE);
	}

	/**
	 * The map keeps its own state in the same bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Stops the reservation countdown and the ride clock. Storing kmfFirst_start 0 lets the next
	 * onCreate run the update check, and storing "success" under myOrderTag stops the next
	 * onCreate from resetting reservation state.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null != aMap){
			aMap=null;
		}
		if(null != mLocation){
			mLocation.destoryLocationManager();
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
	    // The ride timer starts again from the stored open time in the next onCreate.
	    if(timerKeep!=null) {
	    	timerKeep.cancel();
	    	timerKeep=null;
	    }
	    PreferenceUtil.getInstance(this).setString("myOrderTag", "success");
	}
	
	/**
	 * Only one loading dialog exists at a time: a call while one is showing does nothing, and
	 * dissmissProgressDialog clears the field so the next call builds a new one.
	 */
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

	/**
	 * 加载marker信息窗口内容
	 */
	@Override
	public View getInfoContents(Marker marker) {
		View infoContent = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
		render(marker, infoContent);
		return infoContent;
	}
	private LatLonPoint mEndPoint;
	private String mCDCode;
	private String mCMessage;
	private String getCSURL;
	long timeSave;
	long timeCD;
	long endTime;
	/**
	 * Remaining reservation time, shared by handler and myCountdown; -1 until myCountdown first
	 * sets them.
	 */
	static int minute = -1, second = -1;

	/**
	 * Walking route drawn for a clicked bike; onMapClick removes it.
	 */
	private WalkRouteOverlay rideRouteOverlay;

	private String mSBH;
	String myDistance;
	private Map<String, String> mDataMap = new HashMap<String, String>();

	@Override
	public View getInfoWindow(Marker arg0) {
		View view = getLayoutInflater().inflate(R.layout.custom_info_window, null);
		render(arg0, view);
		return view;
	}

	/**
	 * 自定义infowinfow窗口
	 */
	public void render(Marker marker, View view) {
		// Title and snippet are drawn in white at size 12. A null title leaves the title empty,
		// and a null snippet hides the snippet view.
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
		// Fetches the price and its description with a signed ts and uid request and stores them
		// as mCSTANDARD and mCSMessage. A body without Code stores a fallback text. The request is
		// asynchronous, so onMarkerClick shows the values stored before this reply arrives.
		getCSURL = HttpURL.URL_GETCUSTOMSTANDARD;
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
		subStr = mapSum.substring(0, mapSum.length() - 1);
		String mAll = subStr + privateKey;
		mSign32 = MyMD5.md5(mAll);

		RequestParams params = new RequestParams();
		params.addHeader("sign", mSign32);
		params.addHeader("ts", diffTime);
		params.addHeader("uid", "110");
		HttpUtils mUtils = new HttpUtils();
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
		// Returning false leaves the click to the map's default handling and opens no panel. That
		// happens while a reservation route is shown, for the centre marker, and for a title of
		// "null".
		getChargeStandard();
		mEndPoint = new LatLonPoint(arg0.getPosition().latitude, arg0.getPosition().longitude);
		mCLat = arg0.getPosition().latitude;
		mClon = arg0.getPosition().longitude;
		if (myNewRoute) {
			if (myNewRouteOut) {
				return false;
			}
		}

		// The centre marker sits at the camera target, so a marker at the same longitude as
		// mGetLatLng is taken to be that marker and ignored.
		if (mGetLatLng.longitude == mEndPoint.getLongitude()) {
			return false;
		}

		mCloudTag = true;
		mTitle = arg0.getTitle();
		// The centre marker's title holds the nearby-bikes count or the no-bikes text, so those
		// titles are ignored too.
		if (mTitle != null && (mTitle.contains("暂无单车") || mTitle.contains("附近单车"))) {
			return false;
		}

		showProgressDialog();
		linMap.setVisibility(View.VISIBLE);
		// The fallbacks are used until getChargeStandard has stored a value.
		String mCustomMoney = PreferenceUtil.getInstance(getApplicationContext()).getString("mCSTANDARD", "以实际为主");
		String mCMoneyWord = PreferenceUtil.getInstance(getApplicationContext()).getString("mCSMessage", "以实际为主");
		tvMStandard.setText(mCustomMoney + "元");
		tvWStandard.setText(mCMoneyWord);
		if (mTitle != null) {
			if (!mTitle.equals("null")) {
				Toast.makeText(NearByActivity.this, mTitle, Toast.LENGTH_SHORT).show();
				mSBH = mDataMap.get(mTitle);
			} else {
				Toast.makeText(NearByActivity.this, "请刷新一下！", Toast.LENGTH_SHORT).show();
				dissmissProgressDialog();
				return false;
			}
		}
		markerLocation = arg0.getSnippet();
		tvAddress.setText(markerLocation);
		tvMySBH.setText("牌照号：" + mTitle);
		tvNearbyOrder.setText("预约");

		// The route starts at the camera target, not the device position, and its result fills the
		// distance and time in the panel.
		LatLonPoint mGLonPoint = new LatLonPoint(mGetLatLng.latitude, mGetLatLng.longitude);
		RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mGLonPoint, mEndPoint);
		RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault);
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

	/**
	 * mycancelTag selects the mode. During a reservation the map is cleared and the reservation
	 * overlay is drawn, and the route flags are set and saved. Otherwise the plain walking route
	 * is drawn and its distance and duration are shown. Both modes close the progress dialog.
	 */
	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
		if (mycancelTag) {
			aMap.clear();
			if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
				if (result != null && result.getPaths() != null) {
					if (result.getPaths().size() > 0) {
						WalkPath ridePath = result.getPaths().get(0);

						com.lorrolia.sushenBike.orderbikeoverlay.WalkRouteOverlay rideRouteOverlay = new com.lorrolia.sushenBike.orderbikeoverlay.WalkRouteOverlay(
								this, aMap, ridePath, result.getStartPos(), result.getTargetPos());
						// removeFromMap runs on the new overlay before addToMap, so it only clears
						// that overlay's own items.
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
						WalkPath ridePath = result.getPaths().get(0);

						rideRouteOverlay = new WalkRouteOverlay(this, aMap, ridePath, result.getStartPos(),
								result.getTargetPos());
						rideRouteOverlay.removeFromMap();
						rideRouteOverlay.addToMap();
						rideRouteOverlay.setNodeIconVisibility(false);
						// The path's distance and duration are cast to int before AMapUtil formats
						// them.
						int dis = (int) ridePath.getDistance();
						int dur = (int) ridePath.getDuration();
						String mapTime = AMapUtil.getFriendlyTime(dur);
						myDistance = AMapUtil.getFriendlyLength(dis);
						String desTime = "(" + AMapUtil.getFriendlyLength(dis) + "预计"
								+ AMapUtil.getFriendlyTime(dur) + ")";
						String walkDis = AMapUtil.getFriendlyLength(dur);

						tvDis.setText(myDistance);
						tvMSBH.setText(AMapUtil.getFriendlyTime(dur));
						System.out.println("实际距离=" + desTime + "直线距离=" + walkDis + "我想看的时间" + mapTime);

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

	/**
	 * Restarts the ride clock from the current secondKeep with message 999; the callers set it to
	 * zero first for a new ride.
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

	// Reservation countdown tick (what=0): counts minute:second down; at zero myCountdown() runs its expiry branch.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && timer != null) {
				// Example: 1:00 becomes 0:59, and 0:01 becomes 0:00, which calls myCountdown.
				// Values are not zero-padded, so five seconds show as 14:5.
				if (second > 0) {
					second--;
				} else if (minute > 0) {
					minute--;
					second = 59;
				}
				tvMyOrderTime.setText("预约中     保留时间：" + minute + ":" + second);
				if (minute <= 0 && second <= 0) {
					myCountdown();
				}
			}
		}
	};

	// Ride timer tick (what=888 resumed, 999 new ride): counts secondKeep up and shows the ride time.
	Handler handlerKeep = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 888 || msg.what == 999) {
				// Example: secondKeep 59 becomes 60, which shows 1 min 0 s.
				secondKeep++;
				minuteKeep = secondKeep / 60;
				tvTimeM.setText(minuteKeep + "分" + secondKeep % 60 + "秒");
			}
		}
	};

	boolean myCountDownTag = true;

	/**
	 * With myCountDownTag true, a new 15-minute count starts from the device's current time; the
	 * deadline now + 900 is saved as timeCount and the tag is set false. With the tag false, the
	 * count resumes from the saved deadline. A deadline 125 s away shows 2 and 5, and a deadline
	 * already passed cancels the reservation and resets the map.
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
		// A marker click sets mCloudTag; its route may not be back yet, so there may be no overlay.
		if (mCloudTag) {
            // The route lines kept in MyApplication are cleared together with the overlay, and the
            // info panel is hidden.
            MyApplication.myPolyLines.clear();
            if (rideRouteOverlay != null) rideRouteOverlay.removeFromMap();
			linMap.setVisibility(View.GONE);
			mCloudTag = false;
		}
	}

	/**
	 * Every fix updates MyApplication.Latitude and Longitude, which the unlock, end-ride and
	 * reservation requests read. The bundle values are only logged.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		// 定位回调监听
		if (location != null) {
			Log.e("amap", "onMyLocationChange 定位成功， lat: " + location.getLatitude() + " lon: " + location.getLongitude());
			MyApplication.Latitude = location.getLatitude();
			MyApplication.Longitude = location.getLongitude();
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

	/**
	 * Pairs with the registration in onResume, so the receiver is only active while the screen is
	 * in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		unregisterReceiver(mHomeKeyEventReceiver);
	}

	/**
	 * Set when the home key is seen and never reset here, so later resumes keep comparing against
	 * the stored press time.
	 */
	private boolean homeKeyPressed = false;

	/**
	 * 监听Home键按下（同BaseActivity）：记录按下标志与时间
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		// A close-system-dialogs broadcast whose reason is the home key records the time of the
		// press in the "user" preferences.
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					homeKeyPressed = true;
					SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
					editor.putLong("time", System.currentTimeMillis());
					editor.apply();
				}
			}
		}
	};

	/**
	 * Each resume checks whether the last ride has ended and re-registers the home-key receiver.
	 * If home was pressed more than 10 minutes ago (600000 ms), the home ad check runs: 12 minutes
	 * away triggers it, 5 minutes does not.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		getData();
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		SharedPreferences spUser = getSharedPreferences("user", MODE_PRIVATE);
		long lastAdTime = spUser.getLong("time", 0);
		if (homeKeyPressed) {
			if (System.currentTimeMillis() - lastAdTime  > 10*60*1000) {
				getShowAD();
			}
		}
	}

	/**
	 * 判断主页广告是否展示 *
	 */
	private void getShowAD() {
		// A Message of "1" in a reply with the status text fetches and shows the home ad; anything
		// else, or a failure, does nothing.
		HttpUtils mUtils = new HttpUtils();
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpMethod.GET, HttpURL.URL_GETSHOWAD, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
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
		// Uses the first ad entry. When both its image and link are present, HomePageADActivity
		// opens and this activity finishes; an empty array throws in get(0), which is caught.
		HttpUtils mUtils = new HttpUtils();
		mUtils.configRequestRetryCount(0);
		mUtils.send(HttpMethod.GET, HttpURL.URL_GETSHOWADONE, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (!responseInfo.result.equals(null)) {
					try {
						JSONArray mArray = new JSONArray(responseInfo.result);
						JSONObject mObject = (JSONObject) mArray.get(0);
						urlHPAD = mObject.optString("image");
						urlDetailHP = mObject.optString("url");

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
	/**
	 * Station overlay built in onCloudSearched from the cloud items.
	 */
	private CloudOverlay mPoiCloudOverlay;
	/**用来解析云图的ID的Marker标记*/
	private Marker mCloudIDMarer;
	/**云图查询结果*/
	private List<CloudItem> mCloudItems;
	
	/**
	 * Fixed polygon corners, drawn only when the cloud query's bound shape is Polygon.
	 */
	private LatLonPoint mPoint1 = new LatLonPoint(40.994577, 121.113146);
	private LatLonPoint mPoint2 = new LatLonPoint(40.82703333, 121.06665);
	private LatLonPoint mPoint3 = new LatLonPoint(40.878567, 121.067417);
	private LatLonPoint mPoint4 = new LatLonPoint(40.85996667, 121.0409833);
	
	/**
	 * 查询骑行记录，行程已结束时跳转到还车成功页面
	 */
	private void getData(){
		// Signed with six keys, which sort as page, querytype, rows, ts, uid, userid. The cache
		// expiry of 0 makes each resume get a fresh answer.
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
									// Only the first record counts. A null end time means the ride
									// is still open, and an end point that is not "null" does
									// nothing. Any other case clears openTag and the stored plates
									// and opens LockSuccessActivity with the amount, plate and
									// device number.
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
	    // Closes the progress dialog and accepts only the answer to the current mQuery.
	    // aMap.clear() then removes every overlay, including the centre marker and any bike
	    // markers already drawn, before the station overlay and one station marker per item are
	    // added.
	    dissmissProgressDialog();// 隐藏对话框
	    if (rCode == AMapException.CODE_AMAP_SUCCESS) {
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
					// Each item is also appended to items. Its marker title is the item's
					// toString.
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

	            // For a polygon bound, the fixed polygon is drawn and the camera fits the bounds
	            // of the first three corners with 50 px padding. For a Local bound, the overlay
	            // zooms to its own span.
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
	    // On success the map is cleared, the camera animates to the item at zoom 18 and tilt 30,
	    // and an azure marker replaces the previous detail marker. The item is added to items. Any
	    // other code shows an error toast.
	    if (rCode == AMapException.CODE_AMAP_SUCCESS&&result!=null) {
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
