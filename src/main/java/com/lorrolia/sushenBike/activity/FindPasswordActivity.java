/*
 * Resets a forgotten password in two steps, by requesting an SMS code and then submitting a new
 * password with that code. Clicks go through onClick, which checks the phone number before calling
 * getCode or sends the form straight to modify. getCode builds a signed JSON POST: parameters
 * sorted by key, joined, appended with the key and hashed. On success it starts the button's
 * countdown. modify makes sure all four fields are filled and the passwords match, then sends a
 * GET with the form values in the query and closes the screen when the server reports success.
 */
package com.lorrolia.sushenBike.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity implements OnClickListener {

	private ImageView back;
	private EditText edTel, edPwd, edRePwd, edSmsCode;
	private TextView btnCommit;
	private SendValidateButton btnCode;

	/**
	 * Seconds since the epoch, taken once per code request, so the signed string and the ts header
	 * carry the same value.
	 */
	private long time;
	private String differentTime;
	private String mResult;
	private String endResult;
	private String telStr;
	private String edTelStr, edPwdStr, edRePwdStr, edSmsCodeStr;
	private String checkCodeURL;
	private String codeURL;
	/**
	 * Parameters that go into the signature only; the request body and query carry their own
	 * copies of the phone and type.
	 */
	private Map<String, String> map = null;
	private Map<String, String> mapNext = null;
	private List<Entry<String, String>> mapList = null;
	private String mapSort;
	private String subString;
	private String subNextString;
	/**
	 * Appended to the sorted parameter string before hashing and never sent itself.
	 */
	private String privateKey = AppComm.Key;
	private String sign32;
	private String dNextTime;
	private long timeNext;
	private String mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpsw);
		initView();
	}

	private void initView() {
		back = (ImageView) this.findViewById(R.id.image_back_findpsw);
		edTel = (EditText) this.findViewById(R.id.ed_tel_findpsw);
		edPwd = (EditText) this.findViewById(R.id.ed_pwd_findpsw);
		edRePwd = (EditText) this.findViewById(R.id.ed_re_pwd_findpsw);
		edSmsCode = (EditText) this.findViewById(R.id.ed_smscode_findpsw);

		btnCommit = (TextView) this.findViewById(R.id.btn_commit_findpsw);
		btnCode = (SendValidateButton) this.findViewById(R.id.getcode_btn_findpsw);

		back.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
		btnCode.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The activity is finished here, but the key event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back_findpsw:
			finish();
			break;
		case R.id.getcode_btn_findpsw:
			telStr = edTel.getText().toString().trim();
			// Accepts exactly 11 digits with a prefix of 13, 14, 15, 17 or 18; for example
			// 13812345678 passes, while 16812345678 or a 10-digit number is rejected with a toast.
			Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
			Matcher myNum = p.matcher(telStr);
			if (myNum.matches()) {
				getCode();
			} else {
				Toast.makeText(this, "请输入正确的手机号码后再尝试！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_commit_findpsw:
			modify();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取验证码
	 */
	private void getCode() {
		// For example, 1700000000123 ms becomes 1700000000, which is used both in the signature
		// and as the ts header.
		time = System.currentTimeMillis() / 1000;
		differentTime = String.valueOf(time);
		codeURL = HttpURL.URL_GETCODE + "?smssenduser=" + telStr + "&smstype=" + AppComm.Type2;
		map = new HashMap<String, String>();
		map.put("smssenduser", telStr);
		map.put("ts", differentTime);
		map.put("uid", "110");
		map.put("smstype", AppComm.Type2);
		// Sorting by key fixes the order to smssenduser, smstype, ts, uid, so the signed string is
		// smssenduser=…&smstype=…&ts=…&uid=110 no matter how the HashMap iterates.
		mapList = new ArrayList<Entry<String, String>>(map.entrySet());
		Collections.sort(mapList, new Comparator<Entry<String, String>>() {
			public int compare(Map.Entry<String, String> mapping1, Entry<String, String> mapping2) {
				return mapping1.getKey().compareTo(mapping2.getKey());
			}

		});
		String mapAll = "";
		for (Entry<String, String> mapping : mapList) {
			mapSort = mapping.getKey() + "=" + mapping.getValue();
			String element = mapSort + "&";
			mapAll = mapAll + element;
		}
		// Drops the trailing '&' left by the loop; the map always holds four entries, so the
		// string is never empty here.
		subString = mapAll.substring(0, mapAll.length() - 1);
		// The key is appended directly after the last value, with no separator.
		String all = subString + privateKey;
		sign32 = MyMD5.md5(all); // 签名md5
		if (!telStr.equals("")) {

			RequestParams params = new RequestParams();
			// The signature, timestamp and uid travel as headers, and the phone and type travel in
			// the JSON body.
			params.addHeader("sign", sign32);
			params.addHeader("ts", differentTime);
			params.addHeader("uid", "110");
			JSONObject obj = new JSONObject();
			try {
				obj.put("smssenduser", telStr);
				obj.put("smstype", AppComm.Type2);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				params.setBodyEntity(new StringEntity(obj.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			params.setContentType("application/json");

			HttpUtils mUtils = new HttpUtils();
			mUtils.send(HttpMethod.POST, codeURL, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(FindPasswordActivity.this, "请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {

					// Success is detected by a substring in the raw text, not by a parsed field;
					// the countdown starts only on this path, so a failed request leaves the
					// button usable.
					if (responseInfo.result != null && responseInfo.result.contains("成功")) {
						try {
							JSONObject mObject = new JSONObject(responseInfo.result);
							mMessage = mObject.optString("Message");
							btnCode.startTickWork();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (responseInfo.result != null) {
						try {
							// Handles a body that is a quoted, escaped JSON string. Removing every
							// backslash and then the first and last characters turns
							// "{\"Message\":\"x\"}" into {"Message":"x"}, which can then be
							// parsed.
							if (responseInfo.result.contains("\\")) {
								mResult = responseInfo.result.replace("\\", "");
								endResult = mResult.substring(1, mResult.length() - 1);
								JSONObject eObject = new JSONObject(endResult);
								mMessage = eObject.optString("Message");
								// This path adds a hint about the device clock, since the signed
								// ts comes from the phone's time.
								Toast.makeText(FindPasswordActivity.this, mMessage + "请检查手机是否为当前时间并重试！", Toast.LENGTH_SHORT).show();
							} else {
								JSONObject mTipObject = new JSONObject(responseInfo.result);
								mMessage = mTipObject.optString("Message");
								Toast.makeText(FindPasswordActivity.this, mMessage, Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} else {
			Toast.makeText(this, "请填写手机号码！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 修改密码按钮的响应操作
	 */
	private void modify() {
		// Fields are read again on each submit, so edits made after a code request are used.
		edTelStr = edTel.getText().toString().trim();
		edPwdStr = edPwd.getText().toString().trim();
		edRePwdStr = edRePwd.getText().toString().trim();
		edSmsCodeStr = edSmsCode.getText().toString().trim();
		// 密码可能含有 & + # 等字符，放入查询串前先编码
		String encodedPwd = edPwdStr;
		try {
			encodedPwd = URLEncoder.encode(edPwdStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The URL is built before validation; only the password is encoded, and phone, type and
		// code go in as typed.
		checkCodeURL = HttpURL.URL_RESETPASSWORD + "?userId=" + edTelStr + "&passWord=" + encodedPwd + "&SmsType="
				+ AppComm.Type2 + "&Verifycode=" + edSmsCodeStr;
		// Empty fields are checked before matching passwords, so a blank form shows the
		// empty-field toast rather than the mismatch one.
		if (!edTelStr.equals("") && !edSmsCodeStr.equals("") && !edPwdStr.equals("") && !edRePwdStr.equals("")) {
			if (edPwdStr.equals(edRePwdStr)) {
				HttpUtils mUtils = new HttpUtils();
				mUtils.send(HttpMethod.GET, checkCodeURL, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(FindPasswordActivity.this, "请求失败！请检查网络是否正常！", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// As with the code request, success is recognised by a substring; on
						// success the activity closes itself.
						if (responseInfo.result != null && responseInfo.result.contains("成功")) {
							try {
								JSONObject mObject = new JSONObject(responseInfo.result);
								System.out.println(mObject);
								Toast.makeText(FindPasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
								FindPasswordActivity.this.finish();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (responseInfo.result != null) {
							try {
								// A body that is not valid JSON only prints a stack trace, and no
								// toast is shown.
								JSONObject eObject = new JSONObject(responseInfo.result);
								mMessage = eObject.optString("Message");
								Toast.makeText(FindPasswordActivity.this, mMessage, Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			} else {
				Toast.makeText(this, "输入的两次密码不一致", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "四项内容都不能为空", Toast.LENGTH_SHORT).show();
		}
	}

}
