package com.lorrolia.sushenBike.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.services.cloud.CloudItem;
import com.amap.api.services.cloud.CloudSearch;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RouteSearch;
import com.lorrolia.sushenBike.MyApplication;
import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.CommonUtil;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import java.util.ArrayList;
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

    private MapView mapView;
    private LinearLayout linHand, lin_psw;
    private LinearLayout linHandLock;
    private LinearLayout linMap;
    private LinearLayout linMyOrder;
    private TextView tvMyOrderSBH;
    private TextView tvMyOrderAddr;
    private TextView tvMyOrderTime;
    private TextView tvMyOrderCancel;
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

    String mStandard;//车辆租赁费用
    private String bikePZH;
    String mGetBikePZH1;
    String mGetBikePZH2;
    long mGetOpenTime;
    long mGetNowTime;
    long mGetDTime;

    String mHideStr;
    String mHideAuditStr;
    String mHideOrderStr;

    private ArrayList<CloudItem> items = new ArrayList<CloudItem>();
    int aSize;
    private int bfirst;
    private CloudSearch mCloudSearch;
    private CloudSearch.Query mQuery;
    private boolean mCloudTag = false;
    private long exitTime = 0L;

    private boolean mycancelTag = false;
    private boolean myNewRoute = true;
    private boolean myNewRouteOut = false;
    /**
     * The refresh timer and its task are static, so they outlive this instance; cancelling them
     * here also stops a timer started by an earlier instance of this screen.
     */
    public static Timer timer;//地图刷新
    public static TimerTask timerTask;
    Timer timerKeep;//计时器
    TimerTask timerTaskKeep;
    int minuteKeep = 0, secondKeep = 0;

    Dialog kmDialog;
    private ImageView kmImageView, kmImagebButton;
    private String kmDetail = "";
    private boolean mInto = false;
    int mASize;
    int mySize = 0;
    private String mTableID = "YOUR_AMAP_TABLE_ID";
    private String mKeyWord = "";
    private boolean machineLock = false;//车辆已锁定
    private double latitude = 0.0;
    private double longitude = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby);
        //首次启动标记
        bfirst = PreferenceUtil.getInstance(this).getInt("kmfFirst_start", 0);
        //活动数据
        getActiveData();
        getMemberShip();
        initNearBy();
        // An empty "myOrderTag" means no reservation is kept, so the shared refresh timer, the
        // stored route lines and the route and countdown flags are all reset before any view is
        // shown.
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
        mapView.onCreate(savedInstanceState);

        scan_coupon.setOnClickListener(this);
        tvMyOrderCancel.setOnClickListener(this);
        tv_RingFindBike.setOnClickListener(this);
        linHandLock.setOnClickListener(this);
        linMap.setVisibility(View.GONE);//微黄
        linHand.setVisibility(View.GONE);//骑车界面
        linMyOrder.setVisibility(View.GONE);//预约界面

        mHideStr = getIntent().getStringExtra("mHide");
        // A missing extra becomes "TAG", so later checks never see null. Only whether the text
        // contains the marker matters.
        if (mHideStr == null) mHideStr = "TAG";
        else if (mHideStr.contains("消失")) {
            if (timerKeep != null) {
                timerKeep.cancel();
                timerKeep = null;
            }
            if (timerTaskKeep != null) {
                timerTaskKeep = null;
            }
            // Clearing both stored plate numbers here means the check below finds them empty and
            // keeps the riding panel hidden.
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
            // Hiding the reservation also clears "myOrderTag" and sets the countdown flag, leaving
            // the same state as the reset at the start of onCreate.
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

        // The update check runs on every start until "kmfFirst_start" has been written as 1, which
        // happens right after the first check.
        if (bfirst != 1) {
            checkUpdate();
            PreferenceUtil.getInstance(NearByActivity.this).setInt("kmfFirst_start", 1);
        }
        initNotify();

        initGPS();
        getRecordInfo();
        mGetBikePZH1 = PreferenceUtil.getInstance(NearByActivity.this).getString("myBIkePZH", "");
        mGetBikePZH2 = PreferenceUtil.getInstance(NearByActivity.this).getString("myBIkePZH2", "");
        if (mGetBikePZH1.equals("") && mGetBikePZH2.equals("")) linHand.setVisibility(View.GONE);
        else if (mGetBikePZH1.equals("") && mGetBikePZH2.equals("")) linHand.setVisibility(View.GONE);

        else {
            // Both branches show the riding panel and hide scanning. Only the end-of-ride button
            // depends on machineLock.
            if (machineLock) {
                linHand.setVisibility(View.VISIBLE);
                imgScan.setVisibility(View.GONE);
                end_of_cycling.setVisibility(View.VISIBLE);
            } else {
                linHand.setVisibility(View.VISIBLE);
                imgScan.setVisibility(View.GONE);
                end_of_cycling.setVisibility(View.GONE);
            }
            // The panel shows the first stored plate, even when it is only the second plate that
            // is set.
            bikePZH = PreferenceUtil.getInstance(NearByActivity.this).getString("myBIkePZH", "");
            tvBikePZHM.setText(bikePZH);
            mGetOpenTime = PreferenceUtil.getInstance(NearByActivity.this).getLong("mOpenTime", exitTime);
            mGetNowTime = System.currentTimeMillis() / 1000;
            // Both values are in epoch seconds, so the difference is the ride time so far. For
            // example, opened at 1000 and now 1125 gives 125 seconds. When no "mOpenTime" is
            // stored, the default exitTime of 0 is used.
            mGetDTime = mGetNowTime - mGetOpenTime;
            // When no status text is stored, "正在用车" is shown.
            String textValue = PreferenceUtil.getInstance(NearByActivity.this).getString("disposeText", "正在用车");
            tvState.setText(textValue);

            // Any earlier ride timer is cancelled first so that two timers never tick into the
            // same counters.
            if (timerKeep != null) {
                timerKeep.cancel();
                timerKeep = null;
            }
            if (timerTaskKeep != null) {
                timerTaskKeep = null;
            }
            // The ride timer resumes from the elapsed seconds rather than from zero, so the shown
            // duration survives leaving and reopening the screen.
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
            // The task runs at once and then every 1000 ms on the Timer's own thread. It only
            // posts what=888 to handlerKeep and leaves the views alone.
            timerKeep.schedule(timerTaskKeep, 0, 1000);
        }

        imgBack = (ImageView) findViewById(R.id.image_back_nearby);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone number and name are read again at click time, since login state can
                // change after onCreate. An empty number sends the user to login, and the refresh
                // timer keeps running.
                userTel = PreferenceUtil.getInstance(NearByActivity.this).getUserTel("");
                realname = PreferenceUtil.getInstance(NearByActivity.this).getString("mFullName", "");
                if (!userTel.equals("")) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    if (timerTask != null) timerTask = null;
                    // Marking the order tag as "success" makes the next onCreate skip the reset
                    // branch above, which runs only while "myOrderTag" is empty.
                    PreferenceUtil.getInstance(NearByActivity.this).setString("myOrderTag", "success");
                    CommonUtil.gotoActivity(NearByActivity.this, HomeActivity.class, false);
                } else {
                    Toast.makeText(NearByActivity.this, "您未登录，请先登录！", Toast.LENGTH_SHORT).show();
                    CommonUtil.gotoActivity(NearByActivity.this, LoginActivity.class, false);
                }
            }
        });
        initData();
        initListener();
        // The position is copied before searchByBound, which reads these fields.
        latitude = MyApplication.Latitude;
        longitude = MyApplication.Longitude;
        searchByBound();

    }

    private void getMemberShip() {
        userTel = PreferenceUtil.getInstance(getApplicationContext()).getUserTel("");
        String memberShipURL = HttpURL.URL_MEMBERSHIP + "?userName=" + userTel;
        // The connection timeout is 3000 ms, and GET responses are cached for 1000 ms, so a repeat
        // within a second may reuse the last body.
        HttpUtils mUtils = new HttpUtils(3000);
        mUtils.configCurrentHttpCacheExpiry(1000);
        mUtils.send(HttpRequest.HttpMethod.GET, memberShipURL, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException arg0, String arg1) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // Only the "Message" field is kept. On failure or bad JSON, VIPMessage keeps
                    // its old value, which is null at first.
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

    private String VIPMessage;

    /**
     * 周边查询
     */
    public void searchByBound() {
        // Old results are cleared before each query, so the async cloud-search callback fills the
        // list with only the latest results.
        items.clear();
        // The search is a 2000-unit radius around latitude and longitude. These stay 0.0 until
        // onCreate copies them from MyApplication just before the first search.
        CloudSearch.SearchBound bound = new CloudSearch.SearchBound(new LatLonPoint(latitude, longitude), 2000);
        try {

            mQuery = new CloudSearch.Query(mTableID, mKeyWord, bound);

            // Up to 1000 records are asked for in a single page.
            mQuery.setPageSize(1000);
            CloudSearch.Sortingrules sortingRules = new CloudSearch.Sortingrules("_id", false);
            mCloudSearch.searchCloudAsyn(mQuery);
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向服务器请求活动数据
     */
    private void getActiveData() {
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
                            // An empty activity list stores 0 under "mySize".
                            mySize = aSize;
                            PreferenceUtil.getInstance(NearByActivity.this).setInt("mySize", mySize);
                        } else if (aSize > 0) {
                            // The stored count is updated only when "mInto" is set. Within that,
                            // it only grows: with 3 stored, 5 from the server stores 5 and 2 keeps
                            // 3. An empty array always resets it to 0.
                            mInto = PreferenceUtil.getInstance(NearByActivity.this).getBoolean("mInto", false);
                            System.out.println("/////////" + mInto);
                            if (mInto) {
                                // "aSize" always gets the latest server count, while "mySize"
                                // keeps the highest count seen.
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
        // The check runs only on API level 20 and above.
        if (android.os.Build.VERSION.SDK_INT >= 20) {
            boolean isno = isNotificationEnabled(this);
            if (!isno) {
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
                dialog.setTitle("通知栏");
                dialog.setMessage("请打开通知栏推送");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent localIntent = new Intent();
                        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        // The intent opens this app's own details page in system settings. The
                        // package URI picks the app.
                        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(localIntent, 0);

                    }
                });
                dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Declining closes this screen and ends the whole process, so the app
                        // cannot be used while notifications stay off.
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
        kmDialog = new Dialog(this, R.style.edit_AlertDialog_style);
        kmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        kmDialog.setContentView(R.layout.activity_start_dialog);
        kmImageView = (ImageView) kmDialog.findViewById(R.id.start_img);
        BitmapUtils bitmapUtils = new BitmapUtils(this);
        // The image is loaded from kmDetail. kmDetail is empty unless set elsewhere.
        bitmapUtils.display(kmImageView, kmDetail);
        kmDialog.show();
        kmImagebButton = (ImageView) kmDialog.findViewById(R.id.btn_km);
        // Tapping outside or on the close button dismisses the dialog. Tapping the image opens the
        // detail page with detailADURL and leaves the dialog open.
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
                Intent detailURL = new Intent(NearByActivity.this, ADDialogActivity.class);
                detailURL.putExtra("detailURL", detailADURL);
                startActivity(detailURL);
            }
        });
        // showAD is called only from here, after kmDialog is assigned, so its callback can cancel
        // the dialog.
        showAD();
    }

    /**
     * 是否显示广告
     */
    private void showAD() {
        String getShowAD = HttpURL.URL_GETSHOWAD;
        HttpUtils mUtils = new HttpUtils();
        mUtils.send(HttpRequest.HttpMethod.GET, getShowAD, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The advert dialog is already showing when this check returns. It is closed only
                // when the body contains "0037" and its "Message" is "0". A failed request leaves
                // it open.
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

}
