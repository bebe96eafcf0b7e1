/*
 * Drives the account screens against the shared StubServer from AppTest by typing into EditTexts
 * and clicking buttons. After each step it checks the latest toast, the next started activity, the
 * stored preferences, and what the server then accepts through api(). Accounts are created on the
 * server by sending an SMS and confirming it with the code read back through server.smsCode. Local
 * field checks are read at once because they send no request. Server answers are waited for with
 * await, which keeps idling the main looper. checkCodeButton holds the bad-number, wrong-clock and
 * countdown sequence that register and find-password share.
 */
package com.lorrolia.sushenBike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrolia.sushenBike.activity.AgreementActivity;
import com.lorrolia.sushenBike.activity.AliPayRechargeCustomActivity;
import com.lorrolia.sushenBike.activity.BaseActivity;
import com.lorrolia.sushenBike.activity.FindPasswordActivity;
import com.lorrolia.sushenBike.activity.LoginActivity;
import com.lorrolia.sushenBike.activity.LoginActivityChange;
import com.lorrolia.sushenBike.activity.NearByActivity;
import com.lorrolia.sushenBike.activity.RealNameActivity;
import com.lorrolia.sushenBike.activity.RegisterActivity;
import com.lorrolia.sushenBike.activity.RegisterSuccessActivity;
import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.PreferenceUtil;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The account screens: log in, register, reset the password, real-name check. */
public class AccountTest extends AppTest {
	/**
	 * The toast shown when the server refuses a request's time; checkCodeButton provokes it by
	 * shifting the server clock ahead.
	 */
	private static final String TIME_REFUSED = "请求时间无效，请检查手机是否为当前时间并重试！";

	@Test
	public void loginChecksFieldsAndPasswordThenOpensRealNameOrNearBy() throws Exception {
		// The final login only succeeds if the screen URL-encodes this value, since a raw & would
		// split the query and a raw + would arrive as a space.
		String password = "a&b+1"; // sent encoded: raw, & and + would cut and change it
		// Two accounts: the first gets no real name, so its login leads to RealNameActivity; the
		// second is given one just below, so its login leads to NearByActivity.
		for (String phone : new String[] { "13800000001", "13800000002" }) {
			api("sms/SendSmsMsg", "smssenduser", phone, "smstype", AppComm.Type1);
			api("accounts/CheckVerifyCode", "MobileTel", phone, "passWord", password, "Verifycode", server.smsCode(phone, AppComm.Type1));
		}
		// Starts with no phone stored, so the phone found in preferences after login can only come
		// from the login itself.
		PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setUserTel("");
		api("accounts/CheckRealName", "username", "13800000002", "fullname", "张三", "cardnumber", "110101199003071234");

		Activity a = start(LoginActivityChange.class, new Intent());
		// LoginActivityChange's view ids carry the "_change" suffix; an empty password fails
		// locally with a toast and no request.
		login(a, "_change", "13800000001", "");
		assertEquals("手机号和验证码都不能为空", toast());
		login(a, "_change", "13800000001", "bad");
		assertTrue(await(() -> "手机号或密码错误".equals(toast())));
		// The two toasts are the empty-field one and the wrong-password answer; a request on the
		// empty fields would have added a third.
		assertEquals(2, ShadowToast.shownToastCount()); // the empty fields sent nothing
		login(a, "_change", "13800000001", password);
		// Awaited because the screen is opened from the server's answer; the user without a real
		// name goes to RealNameActivity and the login screen finishes.
		assertEquals(RealNameActivity.class.getName(), awaitStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertEquals("13800000001", PreferenceUtil.getInstance(a).getUserTel(""));
		// Login also reports the device's push id to the server; this waits until the server has
		// recorded it for the phone, here as the empty string.
		assertTrue(await(() -> "".equals(server.jpushId("13800000001"))));

		a = start(LoginActivity.class, new Intent());
		// Plain LoginActivity uses the unsuffixed ids; an empty phone gets the same toast as an
		// empty password.
		login(a, "", "", "123456");
		assertEquals("手机号和验证码都不能为空", toast());
		login(a, "", "13800000002", password);
		Intent next = awaitStarted(a);
		assertEquals(NearByActivity.class.getName(), next.getComponent().getClassName());
		// The full name set on the server earlier in this test is stored locally from the login
		// answer.
		assertEquals("张三", PreferenceUtil.getInstance(a).getString("mFullName", ""));
		// Starting NearByActivity with the very intent login produced checks that the map screen
		// accepts it and does not finish at once.
		assertFalse(start(NearByActivity.class, next).isFinishing());
	}

	@Test
	public void loginLinksOpenRegisterFindPasswordAndAgreement() {
		// The same three links are checked on both layouts: "" selects LoginActivity's ids,
		// "_change" selects LoginActivityChange's.
		for (String s : new String[] { "", "_change" }) {
			Activity a = s.isEmpty() ? start(LoginActivity.class, new Intent()) : start(LoginActivityChange.class, new Intent());
			assertEquals(RegisterActivity.class.getName(), clickOpens(a, id(a, "tv_login_register" + s)));
			assertEquals(FindPasswordActivity.class.getName(), clickOpens(a, id(a, "tv_login_forget_password" + s)));
			assertEquals(AgreementActivity.class.getName(), clickOpens(a, id(a, "lin_agree_data_login" + s)));
		}
	}

	@Test
	public void registerChecksPhoneClockAndFieldsThenRegistersWithCode() throws Exception {
		RegisterActivity a = start(RegisterActivity.class, new Intent());
		String phone = "13800000011";
		// Registration uses SMS type "1"; the code it sends is the one read back below.
		checkCodeButton(a, R.id.ed_tel_register, (TextView) a.findViewById(R.id.getcode_btn_register), phone, "1");
		// With only the phone filled in, the commit fails locally on the four required fields.
		a.findViewById(R.id.btn_commit_register).performClick();
		assertEquals("四项内容都不能为空", toast());
		type(a, R.id.ed_pwd_register, "p&w+11");
		type(a, R.id.ed_re_pwd_register, "p&w+12");
		type(a, R.id.ed_smscode_register, server.smsCode(phone, "1"));
		a.findViewById(R.id.btn_commit_register).performClick();
		assertEquals("输入的两次密码不一致", toast());
		type(a, R.id.ed_re_pwd_register, "p&w+11");
		a.findViewById(R.id.btn_commit_register).performClick();
		// Awaited because registration goes through the server; success also finishes the screen.
		assertTrue(await(() -> "注册成功".equals(toast())));
		assertTrue(a.isFinishing());
		// Proves the password reached the server intact, & and + included; api() encodes it on its
		// own side.
		assertTrue(api("accounts/LoginUser", "UserName", phone, "Password", "p&w+11").contains("UserId"));

		Activity done = start(RegisterSuccessActivity.class, new Intent());
		assertEquals(LoginActivity.class.getName(), clickOpens(done, R.id.tv_register_next));
	}

	@Test
	public void closedScreenLeavesActivityList() {
		// setup() runs the lifecycle up to resume; BaseActivity.activityList holds the screen from
		// creation and destroy() must remove it.
		ActivityController<RegisterSuccessActivity> c = Robolectric.buildActivity(RegisterSuccessActivity.class).setup();
		assertTrue(BaseActivity.activityList.contains(c.get()));
		assertFalse(BaseActivity.activityList.contains(c.pause().stop().destroy().get()));
	}

	@Test
	public void findPasswordChecksPhoneClockAndFieldsThenSetsEncodedPassword() throws Exception {
		String phone = "13800000021", password = "n&w+p#21";
		// Creates the account with AppTest.register's password "123456", which the last assertion
		// shows is replaced.
		register(phone);
		FindPasswordActivity a = start(FindPasswordActivity.class, new Intent());
		// Password recovery uses SMS type "2", so its code is kept apart from registration codes.
		checkCodeButton(a, R.id.ed_tel_findpsw, (TextView) a.findViewById(R.id.getcode_btn_findpsw), phone, "2");
		a.findViewById(R.id.btn_commit_findpsw).performClick();
		assertEquals("四项内容都不能为空", toast());
		type(a, R.id.ed_pwd_findpsw, password);
		type(a, R.id.ed_re_pwd_findpsw, "other");
		type(a, R.id.ed_smscode_findpsw, server.smsCode(phone, "2"));
		a.findViewById(R.id.btn_commit_findpsw).performClick();
		assertEquals("输入的两次密码不一致", toast());
		type(a, R.id.ed_re_pwd_findpsw, password);
		a.findViewById(R.id.btn_commit_findpsw).performClick();
		assertTrue(await(() -> "密码修改成功".equals(toast())));
		assertTrue(a.isFinishing());
		// The new password, with & + and #, now logs in and the old one no longer does.
		assertTrue(api("accounts/LoginUser", "UserName", phone, "Password", password).contains("UserId"));
		assertFalse(api("accounts/LoginUser", "UserName", phone, "Password", "123456").contains("UserId"));
	}

	@Test
	public void realNameFiltersNameChecksIdThenStoresItAndOpensRecharge() throws Exception {
		String phone = "13800000031", id = "110101199003071234";
		register(phone);
		RealNameActivity a = start(RealNameActivity.class, new Intent());
		EditText name = (EditText) a.findViewById(R.id.ed_name_real_name);
		// The name field filters as text is set: Latin letters, digits and spaces are dropped, so
		// "李a四1 " becomes "李四".
		name.setText("李a四1 ");
		assertEquals("李四", name.getText().toString());
		// A one-character and a five-character name are both refused locally on commit.
		for (String bad : new String[] { "李", "欧阳李四五" }) {
			name.setText(bad);
			a.findViewById(R.id.btn_commit_real_name).performClick();
			assertEquals("请输入正确姓名", toast());
		}
		name.setText("李四");
		// A 14-character number and one ending in letters each get their own refusal message, and
		// the screen stays open for the next try.
		type(a, R.id.ed_carid_real_name, "11010119900307");
		a.findViewById(R.id.btn_commit_real_name).performClick();
		assertTrue(await(() -> "您的姓名和身份证号不符合！".equals(toast())));
		type(a, R.id.ed_carid_real_name, "1101011990030712XY");
		a.findViewById(R.id.btn_commit_real_name).performClick();
		assertTrue(await(() -> "输入的身份证号不符合！".equals(toast())));
		type(a, R.id.ed_carid_real_name, id);
		a.findViewById(R.id.btn_commit_real_name).performClick();
		// Success opens recharge, toasts, stores the name and ID number locally, and the server's
		// user info then carries both.
		assertEquals(AliPayRechargeCustomActivity.class.getName(), awaitStarted(a).getComponent().getClassName());
		assertEquals("实名认证成功", toast());
		assertEquals("李四", PreferenceUtil.getInstance(a).getString("mFullName", ""));
		assertEquals(id, PreferenceUtil.getInstance(a).getString("userCARID", ""));
		String user = api("accounts/GetUserInfo", "userid", phone);
		assertTrue(user, user.contains("\"CardNumber\":\"" + id + "\"") && user.contains("\"FullName\":\"李四\""));

		a = start(RealNameActivity.class, new Intent());
		// Back on the real-name screen opens NearByActivity and finishes this screen.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(NearByActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/** The code button: a bad number, then a wrong clock, then a code sent and the countdown. */
	private static void checkCodeButton(Activity a, int tel, TextView button, String phone, String type) {
		// A five-digit number is refused locally before any request is made.
		type(a, tel, "12345");
		button.performClick();
		assertEquals("请输入正确的手机号码后再尝试！", toast());
		type(a, tel, phone);
		// Puts the server clock 10 minutes (600000 ms) ahead, so it refuses the request's time.
		server.setClockOffset(10 * 60 * 1000);
		button.performClick();
		boolean refused = await(() -> TIME_REFUSED.equals(toast()));
		// Reset before asserting, so a failure cannot leave the shared static server with a
		// shifted clock for later tests.
		server.setClockOffset(0);
		assertTrue(refused);
		// The refused request must not have issued a code.
		assertNull(server.smsCode(phone, type));
		button.performClick();
		// After a successful send the button disables itself and shows a countdown from 60s.
		assertTrue(await(() -> !button.isEnabled()));
		assertEquals("60s", button.getText().toString());
		// idleFor advances the paused main looper's clock by one second, so one tick runs: 60s
		// becomes 59s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59s", button.getText().toString());
		assertTrue(server.smsCode(phone, type) != null);
	}

	/**
	 * s is the id suffix that tells the two login layouts apart.
	 */
	private static void login(Activity a, String s, String tel, String password) {
		type(a, id(a, "ed_tel_login" + s), tel);
		type(a, id(a, "ed_password_login" + s), password);
		a.findViewById(id(a, "btn_commit_login" + s)).performClick();
	}

	/**
	 * Ids are looked up by name because the suffixed ones are built from strings; an unknown name
	 * gives 0.
	 */
	private static int id(Activity a, String name) {
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Assumes the click starts its screen at once; getNextStartedActivity consumes the intent it
	 * returns.
	 */
	private static String clickOpens(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * A one-element array lets the lambda keep the intent, since getNextStartedActivity consumes
	 * it on the read that first finds it.
	 */
	private static Intent awaitStarted(Activity a) {
		final Intent[] next = new Intent[1];
		assertTrue(await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
		return next[0];
	}
}
