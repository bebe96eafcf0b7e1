/*
 * Shows a countdown dialog while a scanned lock command is checked with the server. getScan reads
 * the device number and lock flag from the intent and picks lockType. checkLockStatus then signs
 * and sends the request. A ClassCut thread counts down from 11 once a second, posting each value
 * to tvTime through mHandler. The countdown field is shared by that thread, the request callback
 * and the Back key: setting it to 0 ends the loop, after which the thread shows mMessage and
 * resets countdown to 11.
 */
package com.lorrolia.sushenBike.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolia.sushenBike.R;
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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对话
 */

public class DialogActivity extends BaseActivity implements View .OnClickListener{

    private TextView tvTime,tvScanTip;
    private Handler mHandler = new Handler();
    /**
     * Written by both the UI thread and the countdown thread, hence volatile. A value of 0 makes
     * the countdown loop stop.
     */
    volatile int countdown = 11;

    private String scanResult;

    private String checkLockStsteURL;
    private String userTel;
    private String lockFlag;
    private String lockType;
    private String mMessage;

    long time;
    private String differentTime;

    private String mapSort;
    private String subString;
    private String sign32;

    private Map<String, String> map = null;
    private List<Map.Entry<String, String>> mapList = null;
    private String privateKey = AppComm.Key;
    private HttpUtils mUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        initView(); // 初始化视图
        getScan();
        checkLockStatus();
        ClassCut task = new ClassCut();
        new Thread(task).start();
    }

    private void initView() {
        userTel = PreferenceUtil.getInstance(this).getUserTel("");
        tvTime = (TextView) findViewById(R.id.tv_time_show);
        tvScanTip = (TextView) findViewById(R.id.tv_scan_tip);
        setFinishOnTouchOutside(false);  // 点击外部，不消失
    }

    private void getScan() {
        Intent getScanNum = getIntent();
        // The device number is read from the "time" extra.
        scanResult = getScanNum.getStringExtra("time");
        lockFlag = getScanNum.getStringExtra("lockFlag");
        // The intent must carry a "lockFlag" extra, because it is dereferenced here. A flag
        // containing "关锁" maps to lockType "202"; anything else maps to "201".
        if (lockFlag.contains("关锁")) {
            lockType = "202";
            tvScanTip.setText("设备验证中...");
        } else {
            lockType = "201";
            tvScanTip.setText("设备验证中...");
        }
    }
    // 扫描结果，验证是否允许扫描，或者锁车
    private void checkLockStatus() {
        checkLockStsteURL = HttpURL.URL_CHECKLOCK+"?userid="+userTel+"&deviceno="+scanResult+"&lockType="+lockType;

        // Seconds since the epoch. The same string goes into the signed map and into the ts
        // header.
        time = System.currentTimeMillis() / 1000;
        differentTime = String.valueOf(time);

        // 初始化参数
        map = new HashMap<>();
        map.put("userid", userTel);
        map.put("deviceno", scanResult);
        map.put("ts",differentTime);
        map.put("uid", "110");
        map.put("lockType", lockType);
        // 排序方法实现： 1、取出参数 2、参数排序 3、按照排序转换成新的列表 4、遍历生成参数列表 5、拼接key 6、去掉最后一个&字符 7、md5 加密
        mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());
        Collections.sort(mapList, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> mapping1,
                               Map.Entry<String, String> mapping2) {
                return mapping1.getKey().compareTo(mapping2.getKey());
            }
        });

        // e.g. the loop builds "deviceno=D&lockType=201&ts=T&uid=110&userid=U&". The trailing & is
        // then cut, the key is appended, and the MD5 of the whole string becomes sign32.
        String mapAll = "";
        for (Map.Entry<String, String> mapping : mapList) {
            mapSort = mapping.getKey() + "=" + mapping.getValue();
            String element = mapSort + "&";
            mapAll += element;
        }
        subString = mapAll.substring(0, mapAll.length() - 1);
        String all = subString + privateKey;
        sign32 = MyMD5.md5(all);

        // The signature, timestamp and uid travel as headers, while the URL carries only userid,
        // deviceno and lockType.
        RequestParams params = new RequestParams();
        params.addHeader("sign", sign32);
        params.addHeader("ts", differentTime);
        params.addHeader("uid", "110");

        mUtils = new HttpUtils(5000);
        mUtils.configCurrentHttpCacheExpiry(1000L);
        mUtils.send(HttpRequest.HttpMethod.GET, checkLockStsteURL,params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(DialogActivity.this, "请求失败,请检查网络！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // A reply containing "0037" ends the countdown whatever its message says and
                // toasts that message. The thread then also shows it in tvTime.
                if (responseInfo.result != null && responseInfo.result.contains("0037")) {
                    try {
                        JSONObject mObject = new JSONObject(responseInfo.result);

                        Log.i("123456",mObject.toString()+checkLockStsteURL);
                        mMessage = mObject.optString("Message");
                        if(mMessage.contains("开锁成功")){
                            countdown = 0;
                        }else{
                            countdown = 0;
                        }
                        Toast.makeText(DialogActivity.this, mMessage, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{// 返回为结果不符合要求
                    try {
                        // A null result is parsed as an empty object, so mMessage falls back to
                        // the default text below. The countdown keeps running in this branch, so
                        // tvTime shows this message only after the full count.
                        JSONObject eObject = new JSONObject(responseInfo.result == null ? "{}" : responseInfo.result);
                        mMessage = eObject.optString("Message");
                        if(mMessage.equals("")||mMessage==null||mMessage.isEmpty()||mMessage.equals("null")){
                            mMessage ="指令失败,请重试！";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }


    /**
     * 按键捕获事件，返回/ home
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back during the countdown stops it, closes the screen and returns true to consume the
        // key. Once countdown is 0, the default handling runs. Home is consumed without any
        // action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 倒计时未结束时，结束倒计时并关闭页面
            if (countdown != 0) {
                countdown = 0;
                tvTime.setText("返回！");
                finish();
            } else {
                tvTime.setText("返回！");
                return super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onClick(View v) {

    }
    // 此处使用一个线程来曲线时间进行修改
    class ClassCut implements Runnable {
        @Override
        public void run() {
            // Each pass decrements first and then posts an update. The posted runnable reads
            // countdown when it runs, so it shows the value at that moment.
            while (countdown > 0) {
                countdown--;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tvTime.setText(countdown + "");
                        if (countdown % 4 == 0) {
                        }
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    tvTime.setText(mMessage);
                }
            });
            // Reset to 11 after the loop, so a Back press after the result is shown takes the
            // first branch of onKeyDown again.
            countdown = 11;
        }
    }
}
