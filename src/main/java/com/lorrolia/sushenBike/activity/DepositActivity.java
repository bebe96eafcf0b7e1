/*
 * Lets the user request a refund of the deposit. On start it fires two independent requests. The
 * membership lookup, on a "年卡" or "半年卡" reply, writes a membership notice and hides the submit
 * button. The coupon lookup writes a notice with the coupon count, but only while that button is
 * still visible. Submitting runs two chained requests: getData fetches a pay id, then commint
 * sends the refund with it. A reply of "退款成功" shows a dialog for three seconds before opening
 * BalanceActivity; any other message is toasted and the screen closes.
 */
package com.lorrolia.sushenBike.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.CommonUtil;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 押金
 */

public class DepositActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "DepositActivity";
    private ImageView imgBack;
    private TextView tvComm, tvCancel;  //点击提交退款申请，与取消申请
    private String mDepositLURL; //申请查询账号
    private String mDepositBURL; //发送退款申请
    private String memberShipURL; // 会员查询
    private String userTel;
    /**
     * Pay id taken from the Code field of the lookup reply and passed on to commint.
     */
    private String dUserID;
    /**
     * Message of the refund reply. It is compared against "退款成功" to choose success or failure
     * handling.
     */
    private String mMTip;
    /**
     * Created on the first call to showProgressDialog and reused by later calls.
     */
    private ProgressDialog progDialog = null;
    private TextView tv_notice;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        userTel = PreferenceUtil.getInstance(getApplicationContext()).getUserTel("");
        // Both requests are sent before initView, yet their callbacks read tvComm and tv_notice.
        // initView must therefore have assigned those views before any reply is handled.
        getCouponData(); // 查询优惠券
        getMemberShip(); // 查询会员
        initView();
    }

    private void getMemberShip() {
        userTel = PreferenceUtil.getInstance(getApplicationContext()).getUserTel("");

        memberShipURL = HttpURL.URL_MEMBERSHIP + "?userName=" + userTel;
        // The 3000 passed here is the connection timeout in milliseconds. Failures are ignored,
        // which leaves the default notice and the visible submit button.
        HttpUtils mUtils = new HttpUtils(3000);
        mUtils.configCurrentHttpCacheExpiry(1000L);
        mUtils.send(HttpRequest.HttpMethod.GET, memberShipURL, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    if (!responseInfo.result.equals(null)) {
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        String message = jsonObject.getString("Message");
                        // Only these two exact messages count as membership. For either one, the
                        // refund button is hidden, so no refund can be submitted from this screen.
                        if (message.equals("年卡") || message.equals("半年卡")) {
                            tv_notice.setText(String.format(getResources()
                                    .getString(R.string.membership_notice), message + ""));
                            // Hiding the button is also the signal getCouponData checks. If this
                            // reply arrives first, the membership notice wins. If the coupon reply
                            // arrives first, this line overwrites its notice.
                            tvComm.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    String getIURL = null;
    private void getCouponData() {
        userTel = PreferenceUtil.getInstance(getApplicationContext()).getUserTel("");
        // Requests one page of AppComm.ItemNumMAX rows, and the notice counts the entries in that
        // page.
        getIURL = HttpURL.URL_GETCOUPONDATA + "?UserId=" + userTel + "&Row=" + AppComm.ItemNumMAX + "&Page=" + 1;

        HttpUtils mUtils = new HttpUtils();
        mUtils.configCurrentHttpCacheExpiry(1000L);
        mUtils.send(HttpRequest.HttpMethod.GET, getIURL, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(DepositActivity.this, "请求失败,请检查网络！", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (!responseInfo.result.equals(null) && responseInfo.result.contains("rownum")
                        && tvComm.getVisibility() == View.VISIBLE) { // 会员提示优先
                    try {
                        JSONArray mArray = new JSONArray(responseInfo.result);
                        // e.g. a reply array holding 3 coupons formats deposit_notice with "3".
                        if (mArray.length() > 0) {
                            tv_notice.setText(String.format(getResources()
                                    .getString(R.string.deposit_notice), mArray.length() + ""));
                        } else {
                            tv_notice.setText(getResources()
                                    .getString(R.string.normal_notice));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void showProgressDialog(String message) {
        if (progDialog == null) {
            progDialog = new ProgressDialog(this);
        }
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);
        progDialog.setMessage(message);
        progDialog.show();
    }
    private void dissmissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }
    /**
     * 发送申请获取支付号
     */
    private void getData() {
        // Relies on userTel having been read in onCreate.
        mDepositLURL = HttpURL.URL_DEPOSITLOOK + "?UserId=" + userTel;
        HttpUtils mUtils = new HttpUtils(4000);
        mUtils.configCurrentHttpCacheExpiry(1000L);
        // With retries set to zero, a failed lookup fails once, and the toast asks the user to go
        // back and try again.
        mUtils.configRequestRetryCount(0); // 设置出错的话，重新连接次数为0
        mUtils.send(HttpRequest.HttpMethod.GET, mDepositLURL, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(getApplicationContext(),"未获取到退款账号，请检查网络返回重试！",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (!responseInfo.result.equals(null) && responseInfo.result.contains("Message")) {
                    try {
                        JSONObject mObject = new JSONObject(responseInfo.result);
                        // Only a Success value of "true" continues to the refund. Any other reply
                        // is dropped without a message to the user.
                        if (mObject.optString("Success").equals("true")) {
                            dUserID = mObject.optString("Code");
                            commint(dUserID);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 获取控件，初始化视图效果
     */
    private void initView() {
        tvComm = (TextView) findViewById(R.id.tv_deposit_commint);
        tvCancel = (TextView)findViewById(R.id.tv_deposit_cancel);
        tv_notice = (TextView)findViewById(R.id.tv_notice);
        tvComm.setVisibility(View.VISIBLE);

        tvCancel.setOnClickListener(this);
        tvComm.setOnClickListener(this);
        tv_notice.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_deposit_cancel: // 取消申请
                finish();
                break;
            case R.id.tv_deposit_commint: // 提交申请退领退款操作
                getData();
                break;
        }
    }

    /**
     * 用获取到的支付号提交退款申请
     * @param dUserID 支付号
     */
    private void commint(String dUserID) {
        // The pay id from getData goes into the PayId parameter alongside the user's phone number.
        // This request allows 8000 ms, longer than the other requests.
        mDepositBURL = HttpURL.URL_DEPOSITBACK + "?UserId=" + userTel + "&PayId=" + dUserID;
        HttpUtils mUtils = new HttpUtils(8000);
        mUtils.configCurrentHttpCacheExpiry(1000L);
        mUtils.send(HttpRequest.HttpMethod.GET, mDepositBURL, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(DepositActivity.this, "请求失败,请检查网络！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (!responseInfo.result.equals(null) && responseInfo.result.contains("Message")) {
                    try {
                        JSONObject mObject = new JSONObject(responseInfo.result);
                        mMTip = mObject.optString("Message");
                        // Exact match only. Any other message, including an empty one, takes the
                        // failure branch.
                        if(mMTip.equals("退款成功")){
                            Dialog dialog1 = new Dialog(DepositActivity.this, R.style.SheetDialogStyle);
                            dialog1.setContentView(R.layout.dialog_deposit);
                            dialog1.setCanceledOnTouchOutside(true);

                            Window dialogWindow = dialog1.getWindow();
                            WindowManager.LayoutParams lp = dialogWindow.getAttributes();// 获取对话框当前的参数值
                            dialogWindow.setAttributes(lp);
                            WindowManager windowManager = dialogWindow.getWindowManager();
                            Display display = windowManager.getDefaultDisplay();

                            // e.g. a display 1920 pixels tall and 1080 wide gives a height of 384
                            // and a width of 864.
                            lp.height = (int) (display.getHeight() * 0.2);
                            lp.width = (int) (display.getWidth() * 0.8);

                            dialog1.show();
                            // The three-second wait runs on a new thread. After it, the dialog is
                            // dismissed, BalanceActivity is opened and this screen is finished.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(3000);
                                        dialog1.dismiss();
                                        CommonUtil.gotoActivity(DepositActivity.this, BalanceActivity.class, true);
                                        finish();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            t.start();
                        }else{
                            // The server's message is shown and the screen closes, so the user has
                            // to reopen it to try again.
                            Toast.makeText(DepositActivity.this,mMTip,Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
