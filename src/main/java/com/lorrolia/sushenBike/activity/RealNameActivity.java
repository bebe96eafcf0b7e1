/*
 * Runs identity verification for the phone number stored in preferences. The submit button first
 * posts the trimmed name and ID number to a check endpoint, and commit() signs and sends the real
 * submission only when that reply has code 10000 and result "1". Both requests are asynchronous
 * xUtils calls whose callbacks show toasts, so the name and ID are kept in fields from the tap
 * through the check callback into commit(). When the reply's Message contains "成功", the ID and
 * name are saved to preferences and the user moves to AliPayRechargeCustomActivity. Back, by key
 * or by icon, always leads to NearByActivity.
 */
package com.lorrolia.sushenBike.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.CommonUtil;
import com.lorrolia.sushenBike.utils.MyMD5;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lorrolia.sushenBike.utils.SendValidateButton1;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证界面
 *
 */
public class RealNameActivity extends BaseActivity implements View.OnClickListener {

	private EditText edRealName;//输入姓名
	private EditText edCarId;//输入证件号
	private SendValidateButton1 btnCommit;//提交
	private ImageView imgBack;//返回
	private String edSmsCodeStr;
	private String edTelReStr;
	private String edPwdReStr;
	private String edRealNameStr;//输入姓名内容
	private String edCarIdStr;//证件号内容
	String postJson;//封装Json
	private String realNameURL;//认证连接
	private ProgressDialog progDialog = null;// 进度条

	/**
	 * Read once in onCreate from preferences and sent as username in the query string, the
	 * signature and the JSON body of commit().
	 */
	private String userTel;
	private long time;// 获取时间戳
	private String differentTime;

	/**
	 * A field, not a local: each commit() overwrites the same five keys, so repeated submissions
	 * never grow it and the signature always covers exactly these entries.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private List<Map.Entry<String, String>> mapList = null;

	private String mapSort;
	private String subString;
	private String sign32;
	private String mResult;// 去除掉转义字符的返回值
	private String endResult;// 截取以后的返回值
	private String mMessage;

	private String mCodeNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_real_name);
		
		// 获取用户手机号码
		userTel = PreferenceUtil.getInstance(RealNameActivity.this)
				.getUserTel("");
		mCodeNum = PreferenceUtil.getInstance(RealNameActivity.this).getString(
				"edSmsCodeStr", "");
		// initView must run before RealName(), because the watcher is attached to the edRealName
		// view that initView looks up.
		initView();
		//姓名输入实时检测
		RealName();
	}

	/**
	 * 控制频繁点击
	 */
	public static class SingleClick {

		/**
		 * Shared by every caller because lastTime is static; it starts at 0, so the first
		 * isSingle() call sees a very large gap and returns false.
		 */
		private static final int DEFAULT_TIME = 60000;//两次点击的间隔时间(毫秒)
		private static long lastTime;

		/**
		 * 判断是否是快速的点击
		 * @return
		 */
		public static boolean isSingle() {
			// Returns true when this call comes within 60000 ms of the previous one, and it
			// records the current time on every call, so a steady stream of calls keeps returning
			// true; e.g. calls at 100000 and 130000 ms are 30000 apart and give true, and a later
			// call at 200000 ms gives false.
			long currentTime = System.currentTimeMillis();//获取当前的系统时间
			boolean isSingle ;
			if(currentTime-lastTime <=DEFAULT_TIME){
				isSingle = true;
			} else {
				isSingle = false;
			}
			lastTime=currentTime;
			return isSingle;///如果两次点击事件在设置的时间内返回true
		}

	}

	/**
	 * 控制输入实时检测
	 */
	private void RealName() {
		//过滤输入框中不允许的字符
		edRealName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// setText calls afterTextChanged again, and the equality test ends that loop
				// because the second pass finds the text already filtered; the caret is then moved
				// to the end so typing continues after the last character.
				String input = s.toString();
				String chinese = AppComm.stringFilter(input);
				if(!input.equals(chinese)){
					edRealName.setText(chinese);
					edRealName.setSelection(chinese.length());
				}
				
			}
		});
	}

	/**
	 * 接收上一界面传递的内容
	 */
	private void getData() {
		// Copies the phone, password and SMS code passed by the previous screen; the intent must
		// carry extras, because getExtras() returns null when it has none.
		Bundle extras = getIntent().getExtras();
		edTelReStr = extras.getString("edTelReStr");
		edPwdReStr = extras.getString("edPwdReStr");
		edSmsCodeStr = extras.getString("edSmsCodeStr");
	}

	/**
	 * 
	 * 初始化
	 */
	private void initView() {
		edRealName = (EditText) findViewById(R.id.ed_name_real_name);
		edCarId = (EditText) findViewById(R.id.ed_carid_real_name);
		btnCommit = (SendValidateButton1) findViewById(R.id.btn_commit_real_name);
		imgBack = (ImageView) findViewById(R.id.image_back_realname);
		// Both views call this activity's onClick, which switches on the view id.
		btnCommit.setOnClickListener(this);
		imgBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Submit trims both fields and checks only the name's length, e.g. 2 to 4 characters go to
		// the server check while 1 or 5 only show a toast; the ID number is first checked in
		// commit().
		switch (v.getId()) {
		// 点击返回图标
		case R.id.image_back_realname:
			CommonUtil.gotoActivity(RealNameActivity.this,
						NearByActivity.class, true);

			break;
			// 点击提交按钮先判断以下是否为真实姓名
		case R.id.btn_commit_real_name:
					//获取用户输入的姓名，截取首尾空格
					edRealNameStr = edRealName.getText().toString().trim();
					//获取用户输入证件号码，截取首尾空格
					edCarIdStr = edCarId.getText().toString().trim();
					//判断输入的名字是否符合要求
					if (edRealNameStr.length() < 2 || edRealNameStr.length() > 4) {
						// 如果不符合要求则提示用户重新输入
						Toast.makeText(RealNameActivity.this, "请输入正确姓名", Toast.LENGTH_SHORT)
								.show();
					} else {
						// 调用此方法判断姓名和身份证号是否符合
						checkRealName();
					}
			break;

		default:
			break;
		}
	}
	//监听返回按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed (returns true) and goes to NearByActivity, the same as the back icon;
		// every other key keeps the default handling.
		boolean handled = true;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			CommonUtil.gotoActivity(RealNameActivity.this,NearByActivity.class,true);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	//链接网址判断姓名是否合法
	private void checkRealName() {
		// Sends a form-encoded POST with name and idcard; the reply decides whether commit() runs.
		// The client uses a 10000 ms timeout, a 3000 ms cache expiry and no retries, so a failed
		// request reaches onFailure at once.
		RequestParams params = new RequestParams();
		// 添加Body信息
		params.addBodyParameter("name", edRealNameStr);
		params.addBodyParameter("idcard", edCarIdStr);
		// 封装成HttpUtils对象
		HttpUtils mUtils = new HttpUtils(10000);
		mUtils.configCurrentHttpCacheExpiry(3000);
		mUtils.configRequestRetryCount(0);

		mUtils.send(HttpRequest.HttpMethod.POST, HttpURL.URL_CHECKREALNAME, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(RealNameActivity.this,
								"请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A body without the text "code" is ignored without a message, and a parse
						// failure only prints the JSONException.
						if (responseInfo.result != null
								&& responseInfo.result.contains("code")) {
							try {
								JSONObject mObject = new JSONObject(
										responseInfo.result);
								// 获取code
								int mCode = mObject.optInt("code");
								// 获取result（出错时可能没有data）
								JSONObject data = mObject.optJSONObject("data");
								// optJSONObject gives null when data is absent or is not an
								// object, so checkResult falls back to "" and the mismatch branch
								// runs instead of throwing.
								String checkResult = data == null ? "" : data.optString("result");
								// e.g. {"code":10000,"data":{"result":"2"}} starts the button's
								// tick work and shows a mismatch toast, while any code other than
								// 10000 only shows a toast.
								if (mCode == 10000) {
									if (checkResult.equals("1")) {
										// 姓名和身份证号相匹配，提交认证
										commit();
									} else {
										btnCommit.startTickWork();
										Toast.makeText(RealNameActivity.this,
												"您的姓名和身份证号不符合！",
												Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(RealNameActivity.this,
											"失败！！！您的姓名和身份证号不符合！",
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});

	}

	/**
	 * Signs and sends the real-name submission after local checks on the ID number. Its only
	 * caller is the successful check callback, so edRealNameStr and edCarIdStr still hold the
	 * values the server just matched.
	 */
	private void commit() {
		// Values go into the query unencoded and are repeated in the JSON body below.
		realNameURL = HttpURL.URL_REALNAME2 + "?username=" + userTel
				+ "&fullname=" + edRealNameStr + "&cardnumber=" + edCarIdStr;
		// 密钥
		String privateKey = AppComm.Key;
		//获取时间戳
		time = System.currentTimeMillis() / 1000;
		// 发送时间戳转换为字符串
		differentTime = String.valueOf(time);
		// 传递参数
		map.put("ts", differentTime);
		// uid is the fixed "110", and the same literal goes into the uid header below.
		map.put("uid", "110");
		map.put("username", userTel);
		map.put("fullname", edRealNameStr);
		map.put("cardnumber", edCarIdStr);
		// 循环添加进list中
		mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		// 通过比较器实现比较排序
		Collections.sort(mapList,
				new Comparator<Map.Entry<String, String>>() {
					// Keys sort with String.compareTo to cardnumber, fullname, ts, uid, username;
					// HashMap iteration order is unspecified, so this sort is what makes the
					// signed string repeatable.
					public int compare(Map.Entry<String, String> mapping1,
							Map.Entry<String, String> mapping2) {
						return mapping1.getKey().compareTo(mapping2.getKey());
					}
				});
		// Joins key=value pairs with &, drops the trailing &, appends AppComm.Key and MD5-hashes
		// the result, e.g. cardnumber=C&fullname=N&ts=1234567890&uid=110&username=T followed by
		// the key; with five entries mapAll is never empty, so the substring cannot fail.
		String mapAll = "";
		for (Map.Entry<String, String> mapping : mapList) {
			// 对各部分进行拼接
			mapSort = mapping.getKey() + "=" + mapping.getValue();
			// 对各部分组拼接成的整体再次拼接
			mapAll = mapAll + mapSort + "&";
		}
		// 去除末尾的&
		subString = mapAll.substring(0, mapAll.length() - 1);
		//拼接密钥后的整体
		String all = subString + privateKey;
		//对拼接后的整体进行md5加密
		sign32 = MyMD5.md5(all);
		//判断是否有输入内容
		if (edRealNameStr.equals("") || edCarIdStr.equals("")) {
			// The signature is already computed at this point, so rejected input still updates
			// time, differentTime and sign32 but sends nothing.
			Toast.makeText(RealNameActivity.this, "姓名和证号不能为空",
					Toast.LENGTH_SHORT).show();
		} else {
			//判断输入的身份证号是否符合要求
			if (edCarIdStr.length() < 18) {
				Toast.makeText(RealNameActivity.this, "输入的身份证号不符合！",
						Toast.LENGTH_SHORT).show();
			} else {
				// The pattern takes six digits, an optional century 18/19/20, a two-digit year,
				// month [01]d, day [0123]d, three digits and an optional digit or X/x. After the
				// 18-character minimum only the full form can pass, because leaving out the
				// century or the last character gives at most 17.
				String regex = "^(\\d{6})(18|19|20)?(\\d{2})([01]\\d)([0123]\\d)(\\d{3})(\\d|X|x)?$";
				Pattern p = Pattern.compile(regex);
				Matcher myNum = p.matcher(edCarIdStr);
				//判断身份证号是否符合要求
				if (!myNum.matches()) {
					Toast.makeText(RealNameActivity.this, "输入的身份证号不符合！",
							Toast.LENGTH_SHORT).show();
				} else {
					// The sign header must be the hash of the same ts and uid values sent beside
					// it, so differentTime is reused rather than read again.
					RequestParams params = new RequestParams();
					//添加header信息
					params.addHeader("sign", sign32);
					params.addHeader("ts", differentTime);
					params.addHeader("uid", "110");
					// 添加Body信息
					JSONObject obj = new JSONObject();
					try {
						obj.put("username", userTel);
						obj.put("fullname", edRealNameStr);
						obj.put("cardnumber", edCarIdStr);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						// The body holds the same three fields as UTF-8 JSON; a JSON or encoding
						// exception is only printed, and the request is still sent.
						params.setBodyEntity(new StringEntity(obj.toString(), "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					params.setContentType("application/json");
					// 封装成HttpUtils对象
					HttpUtils mUtils = new HttpUtils();

					// Uses a default HttpUtils, without the timeout, cache and retry settings of
					// the check request.
					mUtils.send(HttpRequest.HttpMethod.POST, realNameURL, params,
							new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException arg0,
										String arg1) {
									Toast.makeText(RealNameActivity.this,
											"请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									if (responseInfo.result != null) {
										try {
											JSONObject eObject = new JSONObject(
													responseInfo.result);
											//解析返回值
											mMessage = eObject
													.optString("Message");
											// Success is judged only by Message containing "成功"; a
											// missing Message becomes "" and falls to the error
											// branch.
											if (mMessage.contains("成功")) {
												Toast.makeText(
														RealNameActivity.this,
														mMessage, Toast.LENGTH_SHORT).show();
												//储存用户输入的身份证号码
												PreferenceUtil.getInstance(
														RealNameActivity.this)
														.setUserCARID(edCarIdStr);
												// The ID is saved through setUserCARID and the name
												// under "mFullName" before the screen changes.
												PreferenceUtil.
														getInstance(getApplicationContext()).
														setString("mFullName",edRealNameStr);
												CommonUtil.gotoActivity(
														RealNameActivity.this,
														AliPayRechargeCustomActivity.class, true);
											} else {
												// If the reply contains backslashes, every backslash
												// is removed and the first and last characters are
												// cut before it is parsed again, e.g. the text
												// "{\"Message\":\"x\"}" with its outer quotes
												// becomes {"Message":"x"}; that toast adds a hint to
												// check the phone's clock.
												try {
													//去除返回值中的转义字符
													if(responseInfo.result.contains("\\")) {
														//对返回值进行转义
														mResult = responseInfo.result.replace("\\", "");
														//截取去掉首尾引号后的一串字符
														endResult = mResult.substring(1, mResult.length()-1);
														JSONObject eMObject = new JSONObject(
																endResult);
														mMessage = eMObject
																.optString("Message");

														Toast.makeText(RealNameActivity.this, mMessage+"请检查手机是否为当前时间并重试！", Toast.LENGTH_SHORT).show();
													}
													else {
														JSONObject eMObject = new JSONObject(
																responseInfo.result);
														//解析返回值
														mMessage = eMObject
																.optString("Message");
														//返回错误信息
														Toast.makeText(RealNameActivity.this, mMessage, Toast.LENGTH_SHORT).show();
													}
												} catch (JSONException e) {
													// A parse failure in either branch is only printed;
													// no toast is shown.
													e.printStackTrace();
												}

											}
										} catch (JSONException e) {
											// A reply that is not a JSON object gets the same
											// network-failure toast as onFailure.
											e.printStackTrace();
											Toast.makeText(RealNameActivity.this,
													"请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
										}

									}

								}
							});
				}
			}
		}

	}

}
