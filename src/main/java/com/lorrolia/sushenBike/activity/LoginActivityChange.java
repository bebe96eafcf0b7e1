/*
 * Runs the login screen: the phone and password fields feed a GET login request, and a response
 * containing "UserId" starts two follow-up calls. One is a signed GET for balance and real-name
 * data, whose answer picks the next screen; the other is a POST of the push registration ID. The
 * phone number passes between the two through PreferenceUtil, which login() writes before
 * getRealNameData() reads it. Connectivity changes reach setNetState via NetReceiver and EventBus
 * to toggle the offline banner. Both receivers and the EventBus registration are made in onCreate
 * and released in onDestroy, so they must stay paired.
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
import android.view.View.OnClickListener;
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
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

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

public class LoginActivityChange extends BaseActivity implements OnClickListener {

	private ImageView back;
	private TextView btn_Login,tv_forgetPsw,tv_register;
	private LinearLayout linAgree;
	private String edTelStr,edPwdStr;
	private EditText ed_tel,ed_psw;
	private long exitTime = 0;
	/**
	 * Working values shared between getRealNameData, login and their callbacks; mMessage is
	 * overwritten by whichever error response arrives last.
	 */
	private String mResult,realname,endResult,mMessage,mRealName,mapSort,subString,differentTime,userTel,subNextString,dNextTime,sign32,userDataURL;
	/**
	 * Rebuilt on every getRealNameData call, so no state carries over from one request to the
	 * next.
	 */
	private Map<String, String> map = null;
	private Map<String, String> mapNext = null;
	private List<Map.Entry<String, String>> mapList = null;
	private long time,timeNext;
	/**
	 * Used only as a suffix of the string that is hashed into the sign header; it is never added
	 * to the request itself.
	 */
	private String privateKey = AppComm.Key;
	/**
	 * jPushURL receives the push registration ID after a successful login; myJPushID is read when
	 * the login button is clicked.
	 */
	private String loginURL,telStr,jPushURL= HttpURL.URL_JPUSH_LOGIN,myJPushID,getout;
	private NetReceiver mReceiver;
	/**
	 * Filled from the user-data response; balance and deposit are also stored in preferences as
	 * strings.
	 */
	double balance,integral,deposit;
	private RelativeLayout no_network;
	
	/**
	 * 极光推送
	 */
	public static boolean isForeground = false;
	/**
	 * Action that MessageReceiver filters on; registerMessageReceiver listens for this action
	 * only.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	private MessageReceiver mMessageReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_register_change);
		userTel = PreferenceUtil.getInstance(getApplicationContext()).getUserTel("");
		mRealName = PreferenceUtil.getInstance(getApplicationContext()).getString("mFullName", "");
		// EventBus is registered before initView, so a NetEvent can arrive while no_network is
		// still null; setNetState checks for that.
		JPushInterface.init(getApplicationContext());
		initReceive();
		EventBus.getDefault().register(this);
		registerMessageReceiver();	//注册广播接收器
		initView();
	}
	
	//获取余额和实名认证信息
		private void getRealNameData(){
			// Re-read here because login() stores the just-entered phone number in preferences
			// right before calling this method.
			userTel = PreferenceUtil.getInstance(getApplicationContext()).getUserTel("");
			userDataURL = HttpURL.URL_USERDATA+"?userid="+userTel;		
			// Timestamp in seconds, sent both inside the signed string and as the ts header. The
			// failure toast below asks the user to check the phone's clock.
			time = System.currentTimeMillis()/1000;
			differentTime = String.valueOf(time);
			map = new HashMap<String, String>();
			map.put("userid", userTel);
			map.put("ts", differentTime);
			map.put("uid", "110");
			mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());
	        //对所有传入的参数按照字段名从小到大排序
	        Collections.sort(mapList, new Comparator<Map.Entry<String, String>>() {
	            @Override
	            public int compare(Map.Entry<String, String> mapping1, Map.Entry<String, String> mapping2) {
	            	return (mapping1.getKey()).compareTo(mapping2.getKey());
	            }
	        });
	        //构造签名键值对的格式
	        String mapAll = "";
	        //拼接字符串
	        for (Map.Entry<String, String> mapping : mapList) {
	            mapSort = mapping.getKey() + "=" + mapping.getValue();
	            String element = mapSort + "&";
	            mapAll = mapAll + element;
	        }
	        // Drops the trailing "&"; the map always holds three entries, so the string is never
	        // empty here.
	        subString = mapAll.substring(0, mapAll.length()-1);
			String all = subString+privateKey;
			// The hex digest of the sorted pairs plus privateKey goes out as the sign header,
			// together with ts and uid; the query string carries only userid.
			sign32 = MyMD5.md5(all);
			RequestParams params = new RequestParams();
	    	params.addHeader("sign", sign32);
	    	params.addHeader("ts", differentTime);
	    	params.addHeader("uid", "110");
			// Uses a 3000 ms timeout and allows a cached GET response to be reused for only one
			// second, so a repeat login gets fresh data.
			HttpUtils mUtils = new HttpUtils(3000);
			mUtils.configCurrentHttpCacheExpiry(1000);
			mUtils.send(HttpMethod.GET, userDataURL,params,new RequestCallBack<String>() {
	
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					Toast.makeText(LoginActivityChange.this, "请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// A body containing "Balance" counts as success; anything else non-null is
					// treated as an error message.
					if((responseInfo.result != null)&&((responseInfo.result.contains("Balance")))){
					try {
						JSONObject mObject = new JSONObject(responseInfo.result);
						balance = mObject.optDouble("Balance");
						integral = mObject.optDouble("Integral");
						deposit = mObject.optDouble("Deposit");
						PreferenceUtil.getInstance(getApplicationContext()).setString("mBalanceMoney", ""+balance);
						PreferenceUtil.getInstance(getApplicationContext()).setString("mDepositMoney", ""+deposit);
						String mCardNumber = mObject.optString("CardNumber");
						String mFullName = mObject.optString("FullName");
						// A card number that is empty or the literal "null" means no real-name
						// record: the stored name and card are cleared and RealNameActivity opens.
						// Otherwise they are stored and NearByActivity opens.
						if(mCardNumber.equals("")||(mCardNumber == null)||(mCardNumber.equals("null"))){
							PreferenceUtil.getInstance(getApplicationContext()).setString("mFullName", "");
							PreferenceUtil.getInstance(getApplicationContext()).setUserCARID("");
							CommonUtil.gotoActivity(LoginActivityChange.this, RealNameActivity.class, true);
						}else{
							PreferenceUtil.getInstance(getApplicationContext()).setString("mFullName", mFullName);
							PreferenceUtil.getInstance(getApplicationContext()).setUserCARID(mCardNumber);
							CommonUtil.gotoActivity(LoginActivityChange.this, NearByActivity.class, true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					}else if(responseInfo.result != null){
						try {
							// Some errors come back as an escaped JSON string, for example
							// "{\"Message\":\"m\"}" wrapped in quotes. Removing backslashes leaves
							// {"Message":"m"} inside quotes, and substring(1, length-1) strips the
							// outer quotes.
							if(responseInfo.result.contains("\\")){
							mResult = responseInfo.result.replace("\\", "");
							endResult = mResult.substring(1, mResult.length()-1);
							JSONObject eObject = new JSONObject(endResult);
							mMessage = eObject.optString("Message");
							Toast.makeText(LoginActivityChange.this, mMessage+"请检查手机是否为当前时间并重试！", Toast.LENGTH_SHORT).show();
							}else{
								// Plain JSON error body; its Message is shown as is.
								JSONObject iObject = new JSONObject(responseInfo.result);
								mMessage = iObject.optString("Message");
								Toast.makeText(LoginActivityChange.this, mMessage, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});    
		}
		
		private void initView() {
			back = (ImageView) findViewById(R.id.image_back_login_change);
			ed_tel = (EditText) findViewById(R.id.ed_tel_login_change);
			ed_psw = (EditText) findViewById(R.id.ed_password_login_change);
			btn_Login = (TextView) findViewById(R.id.btn_commit_login_change);
			linAgree = (LinearLayout) findViewById(R.id.lin_agree_data_login_change);
			tv_register = (TextView) findViewById(R.id.tv_login_register_change);
			tv_forgetPsw = (TextView) findViewById(R.id.tv_login_forget_password_change);
			no_network = (RelativeLayout) findViewById(R.id.no_network);
			
			// Every clickable view shares the one onClick switch, keyed by view ID.
			linAgree.setOnClickListener(this);
			btn_Login.setOnClickListener(this);
			back.setOnClickListener(this);
			tv_forgetPsw.setOnClickListener(this);
			tv_register.setOnClickListener(this);
		}
		
		/**
		 * 初始化BroadcastReceiver
		 */
		private void initReceive()
		{

			mReceiver = new NetReceiver();
			IntentFilter mFilter = new IntentFilter();

			// Registers for system connectivity broadcasts; NetReceiver's output comes back
			// through onEventMainThread.
			mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			registerReceiver(mReceiver, mFilter);
		}
		
		/**
		 * EventBus calls methods named onEventMainThread on the main thread for each posted
		 * NetEvent.
		 */
		public void onEventMainThread(NetEvent netEvent)
		{
			setNetState(netEvent.isNet());
		}
		
		public void setNetState(boolean isNet)
		{

			if (no_network != null)
			{
				// The banner is visible only while offline; tapping it opens the network settings
				// screen. Its listener is set again on every event.
				no_network.setVisibility(isNet ? View.GONE : View.VISIBLE);
				no_network.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						NetUtils.startToSettings(LoginActivityChange.this);
					}
				});
			}
		}
		
		private void getData(){
			getout = getIntent().getStringExtra("getout");
			if(getout == null){
				getout = "其他界面返回";
			}
		}
		
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The back key first opens NearByActivity; the event is then still passed to super, so
			// the default back handling also runs.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
					CommonUtil.gotoActivity(this, NearByActivity.class, true);
			}
			return super.onKeyDown(keyCode, event);
		}
		
		public void registerMessageReceiver() {
			mMessageReceiver = new MessageReceiver();
			IntentFilter filter = new IntentFilter();
			// A high priority places this receiver early among ordered-broadcast receivers for the
			// action.
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			filter.addAction(MESSAGE_RECEIVED_ACTION);
			registerReceiver(mMessageReceiver, filter);
		}
		
		/**
		 * Receives broadcasts with MESSAGE_RECEIVED_ACTION and reads their message and extras
		 * strings.
		 */
		public class MessageReceiver extends BroadcastReceiver {

	        @Override
	        public void onReceive(Context context, Intent intent) {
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
		
		@Override
	    protected void onResume() {
	        // The JPushInterface onResume and onPause calls are kept in step with the isForeground
	        // flag.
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
	    
	    
	    
		@Override
		protected void onDestroy() {
	        super.onDestroy();
	        // Each receiver was registered exactly once in onCreate; unregistering a receiver that
	        // was never registered would throw.
	        unregisterReceiver(mMessageReceiver);
			unregisterReceiver(mReceiver);
			EventBus.getDefault().unregister(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_back_login_change:
				CommonUtil.gotoActivity(this, NearByActivity.class, true);
				break;
			case R.id.lin_agree_data_login_change:
				CommonUtil.gotoActivity(this, AgreementActivity.class, false);
				break;
			case R.id.btn_commit_login_change:
				// The registration ID is read at click time and later sent by the POST in login's
				// success callback.
				myJPushID = JPushInterface.getRegistrationID(getApplicationContext());
				login();
				break;
			case R.id.tv_login_register_change:
				CommonUtil.gotoActivity(this, RegisterActivity.class, false);
				break;
			case R.id.tv_login_forget_password_change:
				CommonUtil.gotoActivity(this, FindPasswordActivity.class, false);
				break;
			default:
				break;
			}
		}
		
		//登录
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
			// Only the password is encoded; the phone number goes into the URL as typed, after
			// trimming.
			loginURL = HttpURL.URL_LOGIN+"?UserName="+edTelStr+"&Password="+encodedPwd;
			// Both fields are trimmed first, so input that is only spaces is rejected here before
			// any request is sent.
			if (edTelStr.equals("")||edPwdStr.equals("")) {
				Toast.makeText(this, "手机号和验证码都不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			HttpUtils mUtils = new HttpUtils();
			mUtils.send(HttpMethod.GET,loginURL,new RequestCallBack<String>() {
                 @Override
                     public void onFailure(HttpException error, String msg)  {
                     Toast.makeText(LoginActivityChange.this, "请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
                 }
                 @Override
                 public void onSuccess(ResponseInfo<String> responseInfo) {
                 	// A body containing "UserId" is taken as a successful login; the JSONObject is
                 	// built only so that a malformed body throws and skips the follow-up calls.
                 	if((responseInfo.result != null)&&((responseInfo.result.contains("UserId")))){
     						try {
     							new JSONObject(responseInfo.result);
     							// Must come before getRealNameData, which reads the phone number
     							// back from preferences.
     							PreferenceUtil.getInstance(LoginActivityChange.this).setUserTel(edTelStr);
     							PreferenceUtil.getInstance(LoginActivityChange.this).setString("edSmsCodeStr", edPwdStr);
     							// Starts asynchronously; navigation happens in its callback, while
     							// the push upload below runs in parallel.
     							getRealNameData();
     							telStr = edTelStr;
     							RequestParams params = new RequestParams();
     							// Sent as a form-encoded POST body that pairs the registration ID
     							// with the phone number.
     							params.addBodyParameter("JpushId", myJPushID);
     							params.addBodyParameter("UserId", telStr);
     					        params.setContentType("application/x-www-form-urlencoded");
     					        HttpUtils mUtils = new HttpUtils();
     					        mUtils.send(HttpMethod.POST, jPushURL, params, new RequestCallBack<String>() {
     					            @Override
     					            public void onFailure(HttpException exception, String arg1) {
     					            	Toast.makeText(LoginActivityChange.this, "上传失败无法获得推送！", Toast.LENGTH_SHORT).show();
     					            }
     					            @Override
     					            public void onSuccess(ResponseInfo<String> responseInfo) {
     					            	System.out.println(responseInfo.result.toString()+"JPUSH");
     								}
     								});
     						} catch (JSONException e) {
     							e.printStackTrace();
     						}
     					}else if(responseInfo.result != null){
     						// Error responses here are parsed as plain JSON with no unescaping,
     						// unlike the user-data error path.
     						try {
     							JSONObject myObject = new JSONObject(responseInfo.result);
     							mMessage = myObject.optString("Message");
     							Toast.makeText(LoginActivityChange.this, mMessage, Toast.LENGTH_SHORT).show();;
     						} catch (JSONException e) {
     							e.printStackTrace();
     						}
     					}
                 	}
             });
		}
		
}
