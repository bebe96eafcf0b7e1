/*
 * Runs the phone-and-password login screen. A click on the commit button reads both fields and
 * sends a GET login request. A response containing "UserId" stores the phone number and password,
 * then starts two independent requests: a signed GET for the user's account data and a POST
 * linking the JPush registration ID to the user. The account-data reply chooses the next screen:
 * NearByActivity when a card number is present, RealNameActivity otherwise. NetEvent messages
 * delivered through EventBus toggle a no-network banner. The receivers and the EventBus
 * registration made in onCreate are released in onDestroy.
 */
package com.lorrolia.sushenBike.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.jpush.ExampleUtil;
import com.lorrolia.sushenBike.receiver.NetReceiver;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.CommonUtil;
import com.lorrolia.sushenBike.utils.MyMD5;
import com.lorrolia.sushenBike.utils.NetEvent;
import com.lorrolia.sushenBike.utils.NetUtils;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private ImageView back;
    private EditText ed_tel, ed_psw;
    private TextView btn_Login;
    private LinearLayout linAgree;
    private TextView tv_register, tv_forgetPsw;
    private String getout;
    private String edPwdStr;
    private String edTelStr;
    private String mMessage;
    String loginURL;
    /**
     * Filled from the account-data reply with optDouble, so a missing key gives NaN, which is then
     * saved as the string "NaN".
     */
    double balance, integral, deposit;
    private String userTel;
    private NetReceiver mReceiver;
    private RelativeLayout no_network;
    /**
     * Seconds since the epoch, not milliseconds; sent both as the "ts" header and inside the
     * signed string.
     */
    private long time;
    private long timeNext;
    private String telStr, myJPushID;
    private String userDataURL;
    private String differentTime, dNextTime;
    private String realname;
    private String mResult, endResult;
    private String mRealName;

    /**
     * Rebuilt on every getRealNameData call; it holds only the three signed parameters.
     */
    private Map<String, String> map = null;
    private Map<String, String> mapNext = null;
    private List<Map.Entry<String, String>> mapList = null; //集合第一个参数是key，第二个参数是value
    /**
     * Appended to the sorted parameter string before hashing, so the server must use the same
     * value to check the signature.
     */
    private String privateKey = AppComm.Key; //自己定义的密钥
    private String mapSort, sign32, subString, subNextString;
    private String jPushURL = HttpURL.URL_JPUSH_LOGIN;
    private long exitTime = 0L;


    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userTel = PreferenceUtil.getInstance(getApplicationContext()).getUserTel("");
        mRealName = PreferenceUtil.getInstance(getApplicationContext()).getString("mFullName", "");

        // JPush must be initialised here, before onClick asks it for the registration ID.
        JPushInterface.init(getApplicationContext());
        initReceive();
        // Lets onEventMainThread receive NetEvent; onDestroy pairs this with unregister.
        EventBus.getDefault().register(this);

        registerMessageReceiver();
        initView();


    }

    /**
     * Signs and sends the account-data request. With userid=123, ts=456 and uid=110, sorting by
     * key gives "ts=456&uid=110&userid=123" ("uid" sorts before "userid" because 'i' < 's').
     * privateKey is appended to that string and its MD5 becomes the "sign" header.
     */
    private void getRealNameData() {
        // Read again from preferences because login() has just stored the new phone number there.
        userTel = PreferenceUtil.getInstance(getApplicationContext()).getUserTel("");

        userDataURL = HttpURL.URL_USERDATA + "?userid=" + userTel;
        time = System.currentTimeMillis() / 1000;
        differentTime = String.valueOf(time);
        //准备签名用的参数


        map = new HashMap<String, String>();
        map.put("userid", userTel);
        map.put("ts", differentTime);
        map.put("uid", "110");
        //把map的值放到list集合中
        mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());

        //按key排序
        Collections.sort(mapList, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> mapping1, Map.Entry<String, String> mapping2) {
                return mapping1.getKey().compareTo(mapping2.getKey());
            }
        });
        //遍历集合 拼接成 key=value& 形式
        String mapAll = "";
        for (Map.Entry<String, String> mapping : mapList) {
            mapSort = mapping.getKey() + "=" + mapping.getValue();
            String element = mapSort + "&";
            mapAll += element;
        }
        // Drops the trailing '&'. The map always has three entries, so the string is never empty
        // here.
        subString = mapAll.substring(0, mapAll.length() - 1);
        String all = subString + privateKey;
        sign32 = MyMD5.md5(all);
        /* 封装请求头 */
        RequestParams params = new RequestParams();
        // The "ts" and "uid" headers must carry exactly the values that were signed, or the
        // signature will not match.
        params.addHeader("sign", sign32);
        params.addHeader("ts", differentTime);
        params.addHeader("uid", "110");
        // Three-second timeout; the one-second cache expiry keeps a repeated request from getting
        // a stale cached reply.
        HttpUtils mUtils = new HttpUtils(3 * 1000);
        // 设置当前请求的缓存时间
        mUtils.configCurrentHttpCacheExpiry(1 * 1000);
        mUtils.send(HttpRequest.HttpMethod.GET, userDataURL, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String message) {
                Toast.makeText(LoginActivity.this, "请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                // A body containing "Balance" is treated as account data; any other non-null body
                // is handled below as an error message.
                if (response.result != null && response.result.contains("Balance")) {
                    try {
                        JSONObject mObject = new JSONObject(response.result);
                        balance = mObject.optDouble("Balance");
                        integral = mObject.optDouble("Integral");
                        deposit = mObject.optDouble("Deposit");
                        PreferenceUtil.getInstance(LoginActivity.this.getApplicationContext()).setString("mBalanceMoney", balance + "");
                        PreferenceUtil.getInstance(LoginActivity.this.getApplicationContext()).setString("mDepositMoney", deposit + "");
                        String mCardNumber = mObject.optString("CardNumber");
                        String mFullName = mObject.optString("FullName");
                        // An empty card number, or the text "null" from a JSON null, means the
                        // user has no real-name record. The stored name and card ID are then
                        // cleared and the user is sent to RealNameActivity.
                        if (mCardNumber.equals("") || mCardNumber == null || mCardNumber.equals("null")) {
                            PreferenceUtil.getInstance(LoginActivity.this.getApplicationContext()).setString("mFullName", "");
                            PreferenceUtil.getInstance(LoginActivity.this.getApplicationContext()).setUserCARID("");
                            CommonUtil.gotoActivity(LoginActivity.this, RealNameActivity.class, true);
                        } else {
                            PreferenceUtil.getInstance(LoginActivity.this.getApplicationContext()).setString("mFullName", mFullName);
                            PreferenceUtil.getInstance(LoginActivity.this.getApplicationContext()).setUserCARID(mCardNumber);
                            CommonUtil.gotoActivity(LoginActivity.this, NearByActivity.class, true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (response.result != null) {
                    try {
                        // Handles an error body returned as an escaped JSON string. For example,
                        // "{\"Message\":\"x\"}" wrapped in quotes becomes {"Message":"x"} once the
                        // backslashes and the first and last characters are removed. The toast
                        // then asks the user to check the device clock, which ties this error to
                        // the "ts" header.
                        if (response.result.contains("\\")) {
                            mResult = response.result.replace("\\", "");
                            endResult = mResult.substring(1, mResult.length() - 1);
                            JSONObject eObject = new JSONObject(endResult);
                            mMessage = eObject.optString("Message");
                            Toast.makeText(LoginActivity.this, mMessage + "请检查手机是否为当前时间并重试！", Toast.LENGTH_SHORT).show();
                        } else {
                            JSONObject iObject = new JSONObject(response.result);
                            mMessage = iObject.optString("Message");
                            Toast.makeText(LoginActivity.this, mMessage, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Binds the views and routes their clicks to this activity's onClick switch.
     */
    private void initView() {
        back = (ImageView) findViewById(R.id.image_back_login);
        ed_tel = (EditText) findViewById(R.id.ed_tel_login);
        ed_psw = (EditText) findViewById(R.id.ed_password_login);
        btn_Login = (TextView) findViewById(R.id.btn_commit_login);
        linAgree = (LinearLayout) findViewById(R.id.lin_agree_data_login);
        tv_register = (TextView) findViewById(R.id.tv_login_register);
        tv_forgetPsw = (TextView) findViewById(R.id.tv_login_forget_password);
        no_network = (RelativeLayout) findViewById(R.id.no_network);
        linAgree.setOnClickListener(this);
        btn_Login.setOnClickListener(this);
        back.setOnClickListener(this);
        tv_forgetPsw.setOnClickListener(this);
        tv_register.setOnClickListener(this);


    }

    /**
     * Listens for system connectivity changes; onDestroy unregisters this receiver.
     */
    private void initReceive() {
        mReceiver = new NetReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);
    }

    /**
     * EventBus calls this method on the main thread because of its name, so the view can be
     * changed directly.
     */
    public void onEventMainThread(NetEvent event) {
        setNetState(event.isNet());
    }


    public void setNetState(boolean netState) {
        // The receivers and EventBus are registered in onCreate before initView runs, so an event
        // can arrive while no_network is still null.
        if (no_network != null) {
            no_network.setVisibility(!netState ? View.VISIBLE : View.GONE);
            // The listener is set again on every event. Tapping the banner opens the network
            // settings.
            no_network.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NetUtils.startToSettings(LoginActivity.this);
                }
            });
        }
    }

    /**
     * Falls back to a placeholder text when the launching intent has no "getout" extra.
     */
    private void getData() {
        Intent intent = getIntent();
        getout = intent.getStringExtra("getout");
        if (getout == null) {
            getout = "其他界面返回";
        }

    }

    //键盘监听事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always opens NearByActivity first; super then still handles the key as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //返回的时候也要跳转到主页来,不能直接跳转到其他界面
            CommonUtil.gotoActivity(this, NearByActivity.class, true);
        }
        return super.onKeyDown(keyCode, event);
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on MESSAGE_RECEIVED_ACTION. The extras line is added only when extras is
            // non-empty.
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String messge = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                StringBuilder showMsg = new StringBuilder();
                showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
                if (!ExampleUtil.isEmpty(extras)) {
                    showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
                }
            }
        }
    }

    /**
     * Static and shared by all instances; true only between onResume and onPause.
     */
    public static boolean isForeground = false;
    private MessageReceiver mMessageReceiver;


    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Registered at the highest allowed priority, with MESSAGE_RECEIVED_ACTION as the only
        // action.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    @Override
    protected void onResume() {
        // Set before super.onResume so the flag is already true while the activity comes to the
        // front.
        isForeground = true;
        JPushInterface.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        JPushInterface.onPause(this);
        super.onPause();
    }

    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";

    @Override
    protected void onDestroy() {
        // Each register call from onCreate is undone here; unregistering a receiver that was never
        // registered would throw.
        super.onDestroy();
        unregisterReceiver(mMessageReceiver);
        unregisterReceiver(mReceiver);
        EventBus.getDefault().unregister(this);
    }

    //监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back_login:
                CommonUtil.gotoActivity(this, NearByActivity.class, true);
                break;
            case R.id.lin_agree_data_login:
                CommonUtil.gotoActivity(this, AgreementActivity.class, false);
                break;
            case R.id.btn_commit_login://提交登录
                // The registration ID is read at click time and kept in a field, because the
                // nested JPush upload callback uses it after login succeeds.
                myJPushID = JPushInterface.getRegistrationID(getApplicationContext());
                login();

                break;
            case R.id.tv_login_register:
                CommonUtil.gotoActivity(this, RegisterActivity.class, false);
                break;
            case R.id.tv_login_forget_password:

                CommonUtil.gotoActivity(this, FindPasswordActivity.class, false);
                break;
            default:
                break;
        }
    }


    /**
     * Reads and trims both fields, builds the GET URL, and sends the request only when neither
     * field is empty.
     */
    private void login() {
        edTelStr = ed_tel.getText().toString().trim();
        edPwdStr = ed_psw.getText().toString().trim();
        // 密码可能含有 & + # 等字符，放入查询串前先编码
        String encodedPwd = edPwdStr;
        try {
            encodedPwd = URLEncoder.encode(edPwdStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only the password is URL-encoded; the phone number goes into the query string as typed.
        loginURL = HttpURL.URL_LOGIN + "?UserName=" + edTelStr + "&Password=" + encodedPwd;
        // The check runs on the trimmed text, so input made only of spaces counts as empty.
        if (edTelStr.equals("") || edPwdStr.equals("")) {
            Toast.makeText(this, "手机号和验证码都不能为空", Toast.LENGTH_SHORT).show();
        } else {
            HttpUtils mUtils = new HttpUtils();

            mUtils.send(HttpRequest.HttpMethod.GET, loginURL,
                    new RequestCallBack<String>() {

                        @Override
                        public void onFailure(HttpException error,
                                              String message) {
                            Toast.makeText(LoginActivity.this, "请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> response) {
                            // The presence of "UserId" marks success. The JSONObject is built only
                            // so that a body which is not JSON falls into the catch block and
                            // skips the follow-up steps.
                            if (response.result != null && response.result.contains("UserId")) {
                                try {
                                    new JSONObject(response.result);
                                    //登录成功了
                                    PreferenceUtil.getInstance(LoginActivity.this).setUserTel(edTelStr);
                                    PreferenceUtil.getInstance(LoginActivity.this).setString("edSmsCodeStr",edPwdStr);
                                    // Starts the account-data request, which navigates away when
                                    // it finishes. The JPush upload below runs at the same time,
                                    // and the two may complete in either order.
                                    getRealNameData();

                                    telStr = edTelStr;
                                    RequestParams params = new RequestParams();
                                    params.addBodyParameter("JpushId", myJPushID);
                                    params.addBodyParameter("UserId", telStr);
                                    // The registration ID and phone number are sent as a
                                    // form-encoded POST body, not in the query string.
                                    params.setContentType("application/x-www-form-urlencoded");

                                    HttpUtils mUtils = new HttpUtils();

                                    mUtils.send(HttpRequest.HttpMethod.POST, jPushURL, params,
                                            new RequestCallBack<String>() {

                                                @Override
                                                public void onFailure(
                                                        HttpException error,
                                                        String message) {
                                                    Toast.makeText(LoginActivity.this, "上传失败无法获得推送！", Toast.LENGTH_SHORT).show();
                                                }

                                                @Override
                                                public void onSuccess(
                                                        ResponseInfo<String> response) {
                                                    // On success the upload reply is only written to
                                                    // standard output, tagged with "JPUSH".
                                                    System.out.println(
                                                            response.result.toString()
                                                                    + "JPUSH");
                                                }

                                            });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (response.result != null) {
                                try {
                                    // A failed login shows the server's Message field; a body that
                                    // is not JSON only prints a stack trace.
                                    JSONObject myObject = new JSONObject(response.result);
                                    mMessage = myObject.optString("Message");
                                    Toast.makeText(LoginActivity.this, mMessage, Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }

    }

}
