/*
 * Handles registration on one screen in two steps: the code button checks the phone number and
 * asks the server to send an SMS code, and the submit button sends the phone, password and that
 * code to the registration endpoint. The SMS request is signed the same way as the real-name
 * submission: sorted key=value pairs plus AppComm.Key, MD5-hashed, with matching sign, ts and uid
 * headers. Each request counts as successful when the reply text contains "成功"; the code button
 * then starts its tick work, or the screen finishes. On failure the reply's Message field is shown
 * as a toast.
 */
package com.lorrolia.sushenBike.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.MyMD5;
import com.lorrolia.sushenBike.utils.SendValidateButton;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

//注册界面
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private ImageView back;//返回
	private EditText edTelRe;//输入手机号
	private String edTelReStr;
	private EditText edPwdRe;//输入密码
	private String edPwdReStr;
	private EditText edRePwdRe;//重复输入密码
	private String edRePwdReStr;
	private EditText edSmsCode;//输入验证码
	private String edSmsCodeStr;
	private TextView btnReCommit;//提交
	private SendValidateButton btnCode;//获取验证码

	private String checkCodeURL;//注册URL
	private String codeURL;//获取验证码

	private long time;// 获取时间戳
	private long timeNext;// 获取时间戳
	private String differentTime;//当前时间戳
	private String dNextTime;
	private String subString;//排序拼接后的参数字符串
	private String sign32;//经过md5加密后的字符串
	/**
	 * Read once when the activity is created and appended after the sorted parameter string before
	 * hashing.
	 */
	private String privateKey = AppComm.Key;//密钥

	/**
	 * Rebuilt on every getCode() call, so no keys carry over between requests.
	 */
	private Map<String, String> map = null;
	private Map<String, String> mapNext = null;
	private List<Map.Entry<String, String>> mapList = null;

	private String mapSort;
	private String subNextString;
	private String mResult;// 去除掉转义字符的返回值
	private String endResult;// 截取以后的返回值
	private String mMessage;

	/**
	 * Set from the trimmed phone field only when the code button is tapped; getCode() signs and
	 * sends this value, so it must be set first.
	 */
	private String telStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}
	//初始化控件
	private void initView() {
		back = (ImageView) findViewById(R.id.image_back_register);
		edTelRe = (EditText) findViewById(R.id.ed_tel_register);
		edPwdRe = (EditText) findViewById(R.id.ed_pwd_register);
		edRePwdRe = (EditText) findViewById(R.id.ed_re_pwd_register);
		edSmsCode = (EditText) findViewById(R.id.ed_smscode_register);
		btnReCommit = (TextView) findViewById(R.id.btn_commit_register);
		btnCode = (SendValidateButton) findViewById(R.id.getcode_btn_register);
		back.setOnClickListener(this);
		btnReCommit.setOnClickListener(this);
		btnCode.setOnClickListener(this);
	}
	//监听返回
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the event is still passed to super.onKeyDown; other keys
		// are handled only by super.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode,event);
	}
	//点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back_register:
			finish();
			break;
		//获取验证码
		case R.id.getcode_btn_register:
			telStr = edTelRe.getText().toString().trim();
			// Accepts 11 digits that start with 13, 14, 15, 17 or 18; e.g. 13812345678 passes,
			// while 16612345678 or a 10-digit number only shows a toast.
			String regex = "^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$";
			Pattern p = Pattern.compile(regex);
			Matcher myNum = p.matcher(telStr);
			//判断手机号码是否符合要求
			if (!myNum.matches()) {
				Toast.makeText(RegisterActivity.this, "请输入正确的手机号码后再尝试！",
						Toast.LENGTH_SHORT).show();
			} else {
				getCode();
			}
			break;
		//提交注册信息
		case R.id.btn_commit_register:
			register();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads all four fields and builds the GET URL before validating; nothing is sent unless all
	 * four are non-empty and the two trimmed passwords are equal.
	 */
	private void register() {
		//获取用户输入内容和验证码并截取空格
		edTelReStr = edTelRe.getText().toString().trim();
		edPwdReStr = edPwdRe.getText().toString().trim();
		edRePwdReStr = edRePwdRe.getText().toString().trim();
		edSmsCodeStr = edSmsCode.getText().toString().trim();
		// 密码可能含有 & + # 等字符，放入查询串前先编码
		String encodedPwd = edPwdReStr;
		try {
			// e.g. a&b becomes a%26b; if UTF-8 encoding throws, the raw password is used. The
			// phone and SMS code are put into the query without encoding.
			encodedPwd = URLEncoder.encode(edPwdReStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//拼接网址
		checkCodeURL = HttpURL.URL_REGISTER + "?MobileTel=" + edTelReStr
				+ "&passWord=" + encodedPwd + "&Verifycode=" + edSmsCodeStr
				+ "&SmsType=" + AppComm.Type1 + "&IsChangeMobile="
				+ AppComm.Type0;
		// 判断四项内容是否输入
		if (edTelReStr.equals("") || edSmsCodeStr.equals("")
				|| edPwdReStr.equals("") || edRePwdReStr.equals("")) {
			Toast.makeText(RegisterActivity.this, "四项内容都不能为空",
					Toast.LENGTH_SHORT).show();
		} else {
			//判断输入的密码是否相同
			if (!edPwdReStr.equals(edRePwdReStr)) {
				Toast.makeText(RegisterActivity.this, "输入的两次密码不一致",
						Toast.LENGTH_SHORT).show();
			} else {
				// 封装成HttpUtils对象
				HttpUtils mUtils = new HttpUtils();

				// A GET with no body and no signature headers: all data goes in the query string.
				mUtils.send(HttpRequest.HttpMethod.GET, checkCodeURL,
						new RequestCallBack<String>() {
							//链接注册
							@Override
							public void onFailure(HttpException arg0,
									String arg1) {
								Toast.makeText(RegisterActivity.this,
										"请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								//判断回馈是否为null
								if (responseInfo.result != null) {
									//判断回馈内容是否为注册成功
									if (responseInfo.result.contains("成功")) {
										//解析Json
										try {
											// The reply is parsed only to be printed; a parse
											// failure still counts as success, because the "成功"
											// match has already decided it.
											JSONObject mObject = new JSONObject(
													responseInfo.result);
											System.out.println(mObject);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										Toast.makeText(RegisterActivity.this,
												"注册成功", Toast.LENGTH_SHORT).show();
										//关闭注册界面
										finish();
										}
									else {
										//注册失败
										try {
											// The Message field is shown; a reply that is not a
											// JSON object is only printed, so the user sees no
											// message.
											JSONObject eObject = new JSONObject(
													responseInfo.result);
											//获取返回值中的message
											mMessage = eObject
													.optString("Message");
											//提示内容
											Toast.makeText(RegisterActivity.this,
													mMessage, Toast.LENGTH_SHORT).show();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

								}

							}
						});
			}

		}

	}

	/**
	 * 获取验证码
	 */
	private void getCode() {
		// 获取时间戳
		time = System.currentTimeMillis() / 1000;
		// 转换为字符串形式
		differentTime = String.valueOf(time);
		// 封装成URL对象
		codeURL = HttpURL.URL_GETCODE + "?smssenduser=" + telStr
				+ "&smstype=" + AppComm.Type1;
		// 封装成map
		map = new HashMap<String, String>();
		//添加用户输入的号码
		map.put("smssenduser", telStr);
		//添加当前时间戳
		map.put("ts", differentTime);
		//UID
		map.put("uid", "110");
		//短信验证码类型
		map.put("smstype", AppComm.Type1);
		// 封装成list
		mapList = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		// 通过比较器进行排序
		Collections.sort(mapList,
				new Comparator<Map.Entry<String, String>>() {
					// Sorted key order is smssenduser, smstype, ts, uid ("smss" comes before
					// "smst"), giving smssenduser=13812345678&smstype= followed by AppComm.Type1,
					// then &ts=...&uid=110, before the key is appended.
					public int compare(Map.Entry<String, String> mapping1,
							Map.Entry<String, String> mapping2) {
						return mapping1.getKey().compareTo(mapping2.getKey());
					}
				});
		// Four entries always leave a trailing & to strip, so the substring never sees an empty
		// string.
		String mapAll = "";
		for (Map.Entry<String, String> mapping : mapList) {
			//添加key值
			mapSort = mapping.getKey() + "=" + mapping.getValue();
			//设置&符号
			mapAll = mapAll + mapSort + "&";
		}
		//规范输出末尾格式
		subString = mapAll.substring(0, mapAll.length() - 1);
		//拼接密钥
		String all = subString + privateKey;
		//对拼接各项进行md5加密
		sign32 = MyMD5.md5(all);
		//判断用户输入的手机号是否为空
		if (telStr.equals("")) {
			// The signature is already computed here; an empty number only shows a toast and sends
			// nothing.
			Toast.makeText(RegisterActivity.this, "请填写手机号码！",
					Toast.LENGTH_SHORT).show();
		} else {
			//手机验证码链接请求
			RequestParams params = new RequestParams();

			// 添加header信息
			params.addHeader("sign", sign32);
			// ts is whole seconds, e.g. 1234567890123 ms gives "1234567890", and it must be the
			// same string that was signed.
			params.addHeader("ts", differentTime);
			params.addHeader("uid", "110");
			// 添加Body信息
			JSONObject obj = new JSONObject();
			try {
				obj.put("smssenduser", telStr);
				obj.put("smstype", AppComm.Type1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				// Phone and SMS type are sent in the query string, the JSON body and the
				// signature; a JSON or encoding error is only printed, and the request is still
				// sent.
				params.setBodyEntity(new StringEntity(obj.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			params.setContentType("application/json");

			// 封装成HttpUtils对象
			HttpUtils mUtils = new HttpUtils();

			mUtils.send(HttpRequest.HttpMethod.POST, codeURL, params,
					new RequestCallBack<String>() {
						//链接错误
						@Override
						public void onFailure(HttpException arg0, String arg1) {

							Toast.makeText(RegisterActivity.this,
									"请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {

							if (responseInfo.result != null) {
								// On success Message is read but not shown, and startTickWork on
								// btnCode runs only if the reply parses as a JSON object.
								if (responseInfo.result.contains("成功")) {
									//解析Json
									try {
										JSONObject mObject = new JSONObject(
												responseInfo.result);
										//获取返回结果中的Message
										mMessage = mObject
												.optString("Message");
										//按钮开始计时
										btnCode.startTickWork();

									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									//返回值中可能含有转义字符
									try {
										// Same unescaping as the real-name screen: remove every
										// backslash, cut the first and last characters, parse,
										// then show Message with a clock hint.
										if(responseInfo.result.contains("\\")){
											//去除转义描述
										mResult = responseInfo.result.replace(
												"\\", "");
										//字符串截取以消除引号
										endResult = mResult.substring(1,mResult.length()-1);
										//解析Json
										JSONObject eObject = new JSONObject(
												endResult);
										mMessage = eObject
												.optString("Message");

										Toast.makeText(RegisterActivity.this, mMessage+"请检查手机是否为当前时间并重试！", Toast.LENGTH_SHORT).show();
										
										}
										else{
											JSONObject mTipObject = new JSONObject(responseInfo.result);
											mMessage = mTipObject.optString("Message");
											Toast.makeText(RegisterActivity.this, mMessage,
													Toast.LENGTH_SHORT)
													.show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}

							}
						}
					});
		}
	}

}
