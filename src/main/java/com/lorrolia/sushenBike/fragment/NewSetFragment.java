/*
 * Builds the user's "my" page and fills it from the server. onCreateView calls initView first,
 * which reads the stored phone number into isLogin, shows it masked and wires every click target.
 * If that number is non-empty, three independent requests follow: signed user data (balance,
 * deposit, points, real-name info), the avatar image, and the membership tier. Each request
 * updates widgets and local preferences when its reply arrives. A pull-down refresh reruns the
 * same three requests after a one-second delay. Clicks open other screens, and the avatar and
 * phone rows choose between the login and personal-data pages from isLogin and the stored real
 * name.
 */
package com.lorrolia.sushenBike.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.view.pullview.AbPullToRefreshView;
import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.activity.BalanceActivity;
import com.lorrolia.sushenBike.activity.CyclingRecordActivity;
import com.lorrolia.sushenBike.activity.FeedBackNewActivity;
import com.lorrolia.sushenBike.activity.HalfYearCardActivity;
import com.lorrolia.sushenBike.activity.LoginActivity;
import com.lorrolia.sushenBike.activity.MyIntegralActivity;
import com.lorrolia.sushenBike.activity.MySetActivity;
import com.lorrolia.sushenBike.activity.NearByActivity;
import com.lorrolia.sushenBike.activity.OrderBikeActivity;
import com.lorrolia.sushenBike.activity.PersonalDataActivity;
import com.lorrolia.sushenBike.activity.ShareActivity;
import com.lorrolia.sushenBike.activity.UserGuideActivity;
import com.lorrolia.sushenBike.activity.YearCardActivity;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.CircleImageView;
import com.lorrolia.sushenBike.utils.CommonUtil;
import com.lorrolia.sushenBike.utils.MyMD5;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.lorrolia.sushenBike.utils.Toast;
import com.lidroid.xutils.BitmapUtils;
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
 * 我的 Fragment
 */
public class NewSetFragment extends Fragment implements View.OnClickListener,
		AbPullToRefreshView.OnHeaderRefreshListener, View.OnKeyListener {
	private View v;
	private TextView tvUserTel;// 电话号
	private CircleImageView imgIcon;// 头像
	private LinearLayout lin_goto_myself, linShare, linMoney, linRecord,
			linOrder, linCompany, linHelp, ll_feedback;
	private ImageView imgBack;
	/**
	 * Stored phone number, with an empty string meaning not logged in; it is assigned only in
	 * initView, so it keeps the value read when the view was created.
	 */
	private String isLogin;// 登录状态
	private String balance;// 余额
	private String deposit;// 押金
	/**
	 * Request time in whole seconds, kept as a string in differentTime so the signature and the ts
	 * header carry the same value.
	 */
	long time;
	private String differentTime;
	private Map<String, String> map = null;// map集合
	private List<Map.Entry<String, String>> mapList = null;// map集合的列表
	private String mapSort;// 上面map排序后一个条目（key和value串联起来）
	private String subString;// 排序后的条目拼接成的String（去掉末尾的&）
	/**
	 * Secret appended to the sorted parameter string before hashing; it is never sent itself.
	 */
	private String privateKey = AppComm.Key;
	private String sign32;// 经过32位MD5和KEY加密后的数据
	private String getIconURL = HttpURL.URL_GETICON;// 获取头像使用的URL
	private String mResult;// 返回信息
	private String endResult;// String类型用来处理原JSON不规则数据时用的参数
	private String mMessage;// 余额/押金请求信息
	private String userDataURL;// 获取个人数据的URL
	private String storedFullName;// 本地存储的实名认证姓名
	private AbPullToRefreshView mAbPullToRefreshView;
	private String userTel;// 登录电话号码
	private TextView tv_integal, tv_memberShip;
	private String integral;
	private String memberShipURL;
	private String remainingDays;
	private String VIPMessage;
	private String myDeposit;
	private TextView tvVer;
	private TextView tv_integal_shop;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_set_new, container, false);
		// Must run before the isLogin check below, because initView is what assigns isLogin.
		initView();
		if (isLogin.equals("")) {// 没有登录，提示登录
			Toast.makeText(getActivity(), "您未登录，请先登录！", 1500).show();
		} else {// 已经登录，获取个人数据、头像和会员身份
			userTel = PreferenceUtil.getInstance(getActivity()).getUserTel("");
			getData();// 获取余额和押金
			getIcon();// 获取头像
			getMemberShip();// 获取会员身份
		}

		return v;
	}

	private void getMemberShip() {// 获取会员身份
		userTel = PreferenceUtil.getInstance(getActivity()).getUserTel("");
		memberShipURL = HttpURL.URL_MEMBERSHIP + "?userName=" + userTel;
		// New client for each call, with a 3000 ms timeout; configCurrentHttpCacheExpiry limits
		// how long a cached GET reply may be reused.
		HttpUtils mUtils = new HttpUtils(3000);
		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.send(HttpRequest.HttpMethod.GET, memberShipURL,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The reply can arrive after the fragment has left its activity, and the
						// code below needs getActivity() for resources.
						if (getActivity() == null) {// 页面已离开
							return;
						}
						try {
							if (!responseInfo.result.equals(null)) {
								JSONObject mObject = new JSONObject(
										responseInfo.result);
								// getString throws when a key is missing. A missing Message leaves
								// the badge as it was, and a missing RemainingDays leaves the
								// badge updated but keeps the old day count.
								VIPMessage = mObject.getString("Message");
								// Shown for any tier text; only the three known texts change its
								// look, and any other value keeps the layout's default background.
								tv_memberShip.setVisibility(View.VISIBLE);
								if (VIPMessage.equals("年卡")) {
									tv_memberShip
											.setBackground(getActivity()
													.getResources()
													.getDrawable(
															R.drawable.year_card));
								} else if (VIPMessage.equals("半年卡")) {
									tv_memberShip
											.setBackground(getActivity()
													.getResources()
													.getDrawable(
															R.drawable.halfyear_card));
								} else if (VIPMessage.equals("非会员")) {// 非会员时隐藏会员标识
									tv_memberShip.setVisibility(View.INVISIBLE);
								}

								// Kept for the badge click, which passes it to the year-card or
								// half-year-card screen.
								remainingDays = mObject
										.getString("RemainingDays");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	// 获取头像
	private void getIcon() {
		// Relies on userTel already being set: onCreateView sets it first, and in refresh getData
		// runs before getIcon.
		String getIconURLStr = getIconURL + "?UserId=" + userTel;// 获取头像使用的URL
		BitmapUtils bitmapUtils = new BitmapUtils(getActivity());
		bitmapUtils.configDefaultLoadingImage(R.drawable.tolerant_icon);// 默认背景图片
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.geticon_fail);// 加载错误图像
		// Clearing the cache makes a changed avatar at the same URL download again instead of
		// being reused.
		bitmapUtils.clearCache();
		bitmapUtils.display(imgIcon, getIconURLStr);
	}

	// 请求获取电话对应个人信息
	private void getData() {
		userTel = PreferenceUtil.getInstance(getActivity()).getUserTel("");
		userDataURL = HttpURL.URL_USERDATA + "?userid=" + userTel;
		time = System.currentTimeMillis() / 1000;
		differentTime = String.valueOf(time);
		// Signature input: sorting by key puts it in the order ts, uid, userid, so with userid U
		// and time T the string becomes "ts=T&uid=110&userid=U".
		map = new HashMap<>();
		map.put("userid", userTel);
		map.put("ts", differentTime);
		map.put("uid", "110");
		mapList = new ArrayList<>(map.entrySet());// 操作起来方便的列表
		Collections.sort(mapList, new Comparator<Map.Entry<String, String>>() {
			// 比较器，按key排序
			@Override
			public int compare(
					Map.Entry<String, String> mapping1,
					Map.Entry<String, String> mapping2) {
				return mapping1.getKey().compareTo(mapping2.getKey());
			}
		});
		String mapAll = "";
		for (Map.Entry<String, String> mapping : mapList) {
			mapSort = mapping.getKey() + "=" + mapping.getValue();
			String element = mapSort + "&";
			mapAll = mapAll + element;
		}
		// Drops the trailing "&". The map always holds three entries, so the string is never empty
		// here.
		subString = mapAll.substring(0, mapAll.length() - 1);
		// The key is joined straight after the last value with no separator, and the MD5 of the
		// result becomes the sign header.
		String all = subString + privateKey;
		sign32 = MyMD5.md5(all);
		RequestParams params = new RequestParams();
		// The ts and uid headers repeat the exact signed values, and userid travels in the query
		// string, so every signed field is sent.
		params.addHeader("sign", sign32);
		params.addHeader("ts", differentTime);
		params.addHeader("uid", "110");
		// 请求查询对应电话的个人信息
		HttpUtils mUtils = new HttpUtils(3000);

		mUtils.configCurrentHttpCacheExpiry(1000);
		mUtils.send(HttpRequest.HttpMethod.GET, userDataURL, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						if (getActivity() == null) {// 页面已离开
							return;
						}
						Toast.makeText(getActivity(), "请求失败,请检查网络！", 1500)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						if (getActivity() == null) {// 页面已离开
							return;
						}
						// Only a body containing "Balance" counts as user data; any other body is
						// read as an error message.
						if (!responseInfo.result.equals(null)
								&& responseInfo.result.contains("Balance")) {
							try {
								JSONObject mObject = new JSONObject(
										responseInfo.result);
								balance = mObject.optString("Balance");
								integral = mObject.optString("CreditScore");
								// optString gives "" for a missing key and "null" for a JSON null,
								// so both show as zero points.
								if (integral == null || integral.equals("null")
										|| integral.equals("")) {
									integral = "0";
								}
								tv_integal.setText("积分" + integral);
								deposit = mObject.optString("Deposit");
								// 存储最新的本地数据
								PreferenceUtil
										.getInstance(getActivity())
										.setString("mBalanceMoney",
												"" + balance);
								PreferenceUtil
										.getInstance(getActivity())
										.setString("mDepositMoney",
												"" + deposit);
								String mCardNumber = mObject
										.optString("CardNumber");
								String mFullName = mObject
										.optString("FullName");
								// Name and ID number are saved only when a card number comes back.
								// Otherwise the earlier stored name stays, and that is what the
								// avatar click checks.
								if (!mCardNumber.equals("")
										&& mCardNumber != null
										&& !mCardNumber.equals("null")) {
									PreferenceUtil.getInstance(getActivity())
											.setString("mFullName", mFullName);
									PreferenceUtil.getInstance(getActivity())
											.setUserCARID(mCardNumber);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							try {
								// Handles a reply that is a JSON string wrapping an escaped
								// object. For example, "{\"Message\":\"x\"}" with its outer quotes
								// loses its backslashes, and substring(1, length-1) strips the
								// quotes to leave {"Message":"x"}. The toast also asks the user to
								// check the phone clock, because ts comes from that clock.
								if (responseInfo.result.contains("\\")) {
									mResult = responseInfo.result.replace("\\",
											"");
									endResult = mResult.substring(1,
											mResult.length() - 1);
									JSONObject eObject = new JSONObject(
											endResult);
									mMessage = eObject.optString("Message");
									Toast.makeText(getActivity(),
											mMessage + "请检查手机是否为当前时间并重试！",
											1500).show();
								} else {
									JSONObject iObject = new JSONObject(
											(responseInfo.result));
									mMessage = iObject.optString("Message");
									Toast.makeText(getActivity(), mMessage,
											1500).show();
								}

							} catch (JSONException e) {
								e.printStackTrace();
								// A body that is not valid JSON gets the same toast as a network
								// failure.
								Toast.makeText(getActivity(), "请求失败,请检查网络！", 1500).show();
							}
						}

					}
				});
	}

	// 初始化view中控件
	private void initView() {
		tv_memberShip = (TextView) v.findViewById(R.id.tv_memberShip_myself);
		tv_integal = (TextView) v.findViewById(R.id.tv_integal_myself);
		tv_integal.setOnClickListener(this);
		tv_integal_shop = (TextView) v.findViewById(R.id.tv_integal_shop_myself);
		tv_integal_shop.setOnClickListener(this);
		mAbPullToRefreshView = (AbPullToRefreshView) v
				.findViewById(R.id.pull_refresh_view_fragment_userdata);// 拉动刷新View
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);// 拉动刷新
		mAbPullToRefreshView.setLoadMoreEnable(false);// 不允许上拉加载
		// An empty result here drives every logged-in check in this class.
		isLogin = PreferenceUtil.getInstance(getActivity()).getUserTel("");// 登录状态
		imgIcon = (CircleImageView) v.findViewById(R.id.image_set_icon);
		linCompany = (LinearLayout) v.findViewById(R.id.lin_my_company_myself);
		ll_feedback = (LinearLayout) v.findViewById(R.id.ll_feedback);
		linHelp = (LinearLayout) v.findViewById(R.id.lin_my_help_myself);
		linOrder = (LinearLayout) v.findViewById(R.id.lin_my_order_myself);
		linRecord = (LinearLayout) v.findViewById(R.id.lin_my_record_myself);
		linMoney = (LinearLayout) v.findViewById(R.id.lin_my_money_myself);
		linShare = (LinearLayout) v.findViewById(R.id.lin_my_share_myself);
		linShare.setOnClickListener(this);
		linMoney.setOnClickListener(this);
		linRecord.setOnClickListener(this);
		linOrder.setOnClickListener(this);
		linCompany.setOnClickListener(this);
		ll_feedback.setOnClickListener(this);
		linHelp.setOnClickListener(this);
		tv_memberShip.setOnClickListener(this);
		tvUserTel = (TextView) v.findViewById(R.id.tv_usertel_myself);
		tvUserTel.setOnClickListener(this);
		// Hides the middle four of eleven digits, so "12345678901" becomes "123****8901"; an empty
		// number stays empty.
		String mobile = isLogin.replaceAll("(\\d{3})\\d{4}(\\d{4})",
				"$1****$2");// 正则表达式对账号进行处理
		tvUserTel.setText(mobile);
		imgBack = (ImageView) v.findViewById(R.id.image_back_mtset);
		imgBack.setOnClickListener(this);
		imgIcon.setOnClickListener(this);
		tvVer = (TextView) v.findViewById(R.id.tv_ver);// 版本号
		// 获取包管理器
		PackageManager pm = getActivity().getPackageManager();
		// 获取包信息
		PackageInfo info;
		// If the package lookup fails, the version label keeps its layout text.
		try {
			info = pm.getPackageInfo(getActivity().getPackageName(), 0);
			final String versionStr = info.versionName;// 版本名称
			tvVer.setText("  " + versionStr);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_feedback:
			Bundle bundle = new Bundle();
			// userTel is assigned only on the logged-in paths, so this sends whatever value it
			// holds at the time.
			bundle.putString("tel", userTel);
			CommonUtil.gotoActivityWithData(getActivity(),
					FeedBackNewActivity.class, bundle, false);
			break;

		case R.id.image_back_mtset:
			CommonUtil.gotoActivity(getActivity(), NearByActivity.class, true);
			break;
		case R.id.image_set_icon:
			// An empty stored name or the text "null" counts as not verified. Both stored fields
			// are then reset to empty and the user is still sent to the personal-data page, just
			// with a warning first.
			if (!isLogin.equals("")) {
				storedFullName = PreferenceUtil.getInstance(getActivity()).getString(
						"mFullName", "");
				if (null != storedFullName && !storedFullName.equals("")
						&& !storedFullName.equals("null")) {
					CommonUtil.gotoActivity(getActivity(),
							PersonalDataActivity.class, false);
				} else {
					PreferenceUtil.getInstance(getActivity()).setString(
							"mFullName", "");//为null时置空
					PreferenceUtil.getInstance(getActivity()).setUserCARID("");
					Toast.makeText(getActivity(), "您未实名认证，请先实名认证！！", 1500)
							.show();
					CommonUtil.gotoActivity(getActivity(),
							PersonalDataActivity.class, false);
				}
			} else {
				Toast.makeText(getActivity(), "您未登录，请先登录！", 1500).show();
				CommonUtil.gotoActivity(getActivity(), LoginActivity.class,
						false);
			}
			break;
		case R.id.tv_usertel_myself:
			// Same flow as the avatar click, so a change to one should be made to the other too.
			if (!isLogin.equals("")) {
				storedFullName = PreferenceUtil.getInstance(getActivity()).getString(
						"mFullName", "");
				if (null != storedFullName && !storedFullName.equals("")
						&& !storedFullName.equals("null")) {
					CommonUtil.gotoActivity(getActivity(),
							PersonalDataActivity.class, false);
				} else {
					PreferenceUtil.getInstance(getActivity()).setString(
							"mFullName", "");//为null时置空
					PreferenceUtil.getInstance(getActivity()).setUserCARID("");
					Toast.makeText(getActivity(), "您未实名认证，请先实名认证！！", 1500)
							.show();
					CommonUtil.gotoActivity(getActivity(),
							PersonalDataActivity.class, false);
				}
			} else {
				Toast.makeText(getActivity(), "您未登录，请先登录！", 1500).show();
				CommonUtil.gotoActivity(getActivity(), LoginActivity.class,
						false);
			}
			break;
		case R.id.tv_memberShip_myself:
			Bundle bundleMemberShip = new Bundle();
			bundleMemberShip.putString("remainingDays", remainingDays);
			// The constant sits first so a null VIPMessage, before the tier reply arrives, simply
			// matches nothing; any other tier opens no screen.
			if ("年卡".equals(VIPMessage)) {
				CommonUtil.gotoActivityWithData(getActivity(),
						YearCardActivity.class, bundleMemberShip, false);
			} else if ("半年卡".equals(VIPMessage)) {
				CommonUtil.gotoActivityWithData(getActivity(),
						HalfYearCardActivity.class, bundleMemberShip, false);
			}
			break;
		case R.id.tv_integal_myself:
			CommonUtil.gotoActivity(getActivity(), MyIntegralActivity.class,
					false);
			break;
		case R.id.tv_integal_shop_myself:
			Toast.makeText(getActivity(), "尚未开通此功能！", 1500).show();
			break;

		case R.id.lin_my_money_myself:
			CommonUtil.gotoActivity(getActivity(), BalanceActivity.class, false);
			break;
		case R.id.lin_my_record_myself:
			CommonUtil.gotoActivity(getActivity(),
					CyclingRecordActivity.class, false);
			break;
		case R.id.lin_my_order_myself:
			CommonUtil.gotoActivity(getActivity(), OrderBikeActivity.class,
					false);
			break;

		case R.id.lin_my_share_myself:
			CommonUtil.gotoActivity(getActivity(), ShareActivity.class, false);
			break;
		case R.id.lin_my_help_myself:
			CommonUtil.gotoActivity(getActivity(), UserGuideActivity.class,
					false);
			break;
		case R.id.lin_my_company_myself:
			CommonUtil.gotoActivity(getActivity(), MySetActivity.class, false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		// 使用Handler方式延迟执行任务
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null) {// 页面已离开
					return;
				}
				// Uses the login state read in initView, not a fresh read from preferences.
				if (isLogin.equals("")) {// 没有登录
					Toast.makeText(getActivity(), "您未登录，请先登录！", 1500).show();
				} else {// 已登录
					getData();
					getIcon();
					getMemberShip();
				}
				// The header is closed as soon as the requests start, not when their replies come
				// back.
				mAbPullToRefreshView.onHeaderRefreshFinish();
			}

		}, 1000);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// The back key opens NearByActivity, and the method returns true for every key code.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CommonUtil.gotoActivity(getActivity(), NearByActivity.class, true);
		}
		return true;
	}
}
