/*
 * Drives the map screen NearByActivity under Robolectric against the test server, with one rider
 * phone per test so tests share no account. Each test prepares a rider, opens the screen and
 * clicks its views. For the camera, answer() starts CaptureActivity with the intent the map screen
 * sent, types a number, presses a button and hands that activity's result back. Server answers
 * arrive later, so view states, toasts, dialogs and started intents are awaited. Rides left open
 * go into rides and are ended after every test, and the phone position lives in the static
 * MyApplication.Latitude and Longitude.
 */
package com.lorrolia.sushenBike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolia.sushenBike.activity.*;
import com.lorrolia.sushenBike.scantwocode.CaptureActivity;
import com.lorrolia.sushenBike.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Rides from the map screen: unlock, ride timer, end, fault report, month card, start-up. */
public class RideTest extends AppTest {
	private static final int TIME = R.id.tv_nearby_bike_time_m, STATE = R.id.tv_nearby_order_state, END = R.id.img_end_of_cycling;
	private static final int SCAN = R.id.btn_confirm_capture, MANUAL = R.id.btn_manual_capture; // the scanner's controls
	/**
	 * Entries are the rider's phone and the bike number joined by one space, the form endRides()
	 * splits apart; rider() adds one only when a bike is given.
	 */
	private final List<String> rides = new ArrayList<String>(); // "phone bike": rides a test leaves open

	/**
	 * JUnit runs this after every test, passed or failed, so a ride opened by one test is ended on
	 * the server before another test unlocks the same bike, e.g. bike 100004, which three tests
	 * use.
	 */
	@After
	public void endRides() throws Exception {
		for (String ride : rides) {
			api("locks/TerminateRiding", "userid", ride.split(" ")[0], "deviceno", ride.split(" ")[1]);
		}
	}

	@Test
	public void scanUnlocksElectronicLockAndStartsRideTimer() throws Exception {
		rider(1, "100001");
		NearByActivity a = map();
		scan(a);
		// Request code 0 is the unlock scan; the scanned text is a link whose query carries the
		// bike number 100001.
		answer(a, 0, SCAN, "https://qr.example/bike?no=100001");
		// The riding panel must appear with the in-use state label before the riding-record screen
		// is looked for.
		assertTrue(await(() -> visible(a, R.id.lin_bike_hand_m) && text(a, STATE).equals("正在用车")));
		opened(a, GetRidingRecordActivity.class);
		assertEquals("100001", text(a, R.id.tv_nearby_order_bikepzh_m));
		// The electronic lock is open on the server and the scan button is hidden while riding.
		assertTrue(server.lockOpen("100001") && !visible(a, R.id.img_scan_twoceode));
		// The timer counts from the unlock, so it reaches the two-second text within the wait.
		assertTrue(await(() -> text(a, TIME).equals("0分2秒")));
	}

	@Test
	public void scanRefusedWithoutLoginCardOrBalance() throws Exception {
		NearByActivity a = map();
		// No user is logged in yet, so the scan button only toasts and opens login, with no tip
		// dialog.
		a.findViewById(R.id.img_scan_twoceode).performClick();
		assertEquals("您未登录，请先登录！", toast());
		opened(a, LoginActivity.class);
		// A registered user without the real-name check is sent to the real-name screen instead of
		// the scanner.
		register(phone(2));
		scan(a);
		opened(a, RealNameActivity.class);
		api("accounts/CheckRealName", "username", phone(2), "fullname", "骑行者", "cardnumber", "110101199001011234");
		// Real-named but holding 0.5 in balance, the rider is sent to recharge.
		server.setBalance(phone(2), 0.5);
		scan(a);
		opened(a, AliPayRechargeCustomActivity.class);
	}

	@Test
	public void scannedAndTypedNumbersUnlockMechanicalLockOrRefuse() throws Exception {
		rider(3, "100004");
		NearByActivity a = map();
		scan(a);
		// Two characters are not a bike number the app accepts, so the scan is refused with a
		// toast and nothing unlocks.
		answer(a, 0, SCAN, "12");
		assertTrue(await(() -> ShadowToast.showedToast("扫码错误，请重试！")));
		scan(a);
		// A bare number for bike 100004, a mechanical lock, is not opened by scan; the dialog
		// points to manual entry.
		answer(a, 0, SCAN, "100004");
		dialog("该车为机械锁，请手动输入单车编号开锁");
		assertFalse(server.lockOpen("100004"));

		scan(a); // the balance is spent while the scanner is open: the server answers BalanceF
		IntentForResult scanner = opened(a, CaptureActivity.class);
		server.setBalance(phone(3), 0);
		// The typed 100005 reaches the server only after the balance became 0, so the answer sends
		// the rider to recharge.
		answer(a, scanner, 0, MANUAL, "100005");
		opened(a, AliPayRechargeCustomActivity.class);

		server.setBalance(phone(3), 10);
		// With the balance restored, typing the mechanical bike's number opens it and shows its
		// code.
		typed(a, "100004");
		assertTrue(await(() -> visible(a, R.id.lin_psw_nearby)));
		// The code comes as four single-digit views; joined they must read 3718.
		assertEquals("3718", text(a, R.id.password_nearby1) + text(a, R.id.password_nearby2)
				+ text(a, R.id.password_nearby3) + text(a, R.id.password_nearby4));
		assertEquals("100004", text(a, R.id.car_number_nearby));
		assertTrue(server.lockOpen("100004") && visible(a, END) && visible(a, R.id.img_bike_fault));
	}

	@Test
	public void restartDuringRideRestoresPanelTimerAndReportStatus() throws Exception {
		String p = phone(4);
		rider(4, "100002");
		// The ride is started on the server before the screen exists, so the panel can only come
		// from the screen's own query on start.
		api("locks/Onlock", "userid", p, "deviceno", "100002");
		NearByActivity a = map();
		// A restored ride shows the plate with its SS prefix, unlike the bare 100001 of the
		// scanned ride.
		assertTrue(await(() -> visible(a, R.id.lin_bike_hand_m) && text(a, R.id.tv_nearby_order_bikepzh_m).equals("SS100002")));
		assertEquals("正在用车", text(a, STATE));
		String shown = text(a, TIME);
		// The timer keeps running after the restore: the text read once must change.
		assertTrue(await(() -> !text(a, TIME).equals(shown)));
		a.findViewById(R.id.lin_hand_bikelock_m).performClick();
		// The hand-close screen receives the plate through the mClose extra.
		assertEquals("SS100002", opened(a, HandCloseLockActivity.class).intent.getStringExtra("mClose"));

		// A fault report on the ridden bike makes the state label follow the report's review
		// state.
		api("UploadFile/SubmitUserFeedback", "UserId", p, "deviceNo", "100002", "title", "车锁损坏");
		// Each state gets a fresh map screen, since the label is set by the query on start: state
		// 0 and state 2 each give their own label.
		for (String[] state : new String[][] { { "0", "审核处理中" }, { "2", "审核被拒绝" } }) {
			server.setReportState(p, 0, state[0], "");
			NearByActivity b = map();
			assertTrue(await(() -> text(b, STATE).equals(state[1])));
		}
		server.setReportState(p, 0, "1", ""); // approved: the ride timer stops
		PreferenceUtil.getInstance(a).setString("disposeSign", ""); // a's query found no report yet and left it "0"
		NearByActivity c = map();
		// Seeing "0" again proves c's own query ran, because the preference was emptied just
		// before c started.
		assertTrue(await(() -> "0".equals(PreferenceUtil.getInstance(c).getString("disposeSign", ""))));
		String stopped = text(c, TIME);
		// The timer text is read, then read again after 1.5 s; equal texts show the approved
		// report stopped the timer.
		long later = System.currentTimeMillis() + 1500;
		await(() -> System.currentTimeMillis() > later);
		assertEquals(stopped, text(c, TIME));
	}

	@Test
	public void endRideNeedsPositionThenResetsAndFinishedRideShowsOnce() throws Exception {
		rider(5, "100004");
		// A controller is kept instead of start() so the test can pause and resume the same screen
		// later.
		ActivityController<NearByActivity> controller = Robolectric.buildActivity(NearByActivity.class, new Intent()).setup();
		NearByActivity a = controller.get();
		typed(a, "100004");
		assertTrue(await(() -> visible(a, END)));
		// Zero for both coordinates counts as no position, so ending is refused and the lock stays
		// open.
		MyApplication.Latitude = MyApplication.Longitude = 0;
		a.findViewById(END).performClick();
		assertEquals("无定位，请稍候再试", toast());
		assertTrue(visible(a, END) && server.lockOpen("100004"));
		atBike4();
		a.findViewById(END).performClick();
		// From the bike's own spot the end is accepted, the lock closes and the panel falls back
		// to the scan button alone.
		assertTrue(await(() -> ShadowToast.showedToast("骑行结束，交车成功！")));
		assertFalse(server.lockOpen("100004"));
		assertTrue(visible(a, R.id.img_scan_twoceode) && !visible(a, R.id.lin_psw_nearby) && !visible(a, R.id.lin_bike_hand_m));

		// Resuming queries the finished ride and shows its receipt page, with the amount 1 passed
		// as payamount.
		controller.pause().resume();
		assertEquals("1", opened(a, LockSuccessActivity.class).intent.getStringExtra("payamount"));
		// read once: the server's record now has its end point, so the page is not shown again
		assertTrue(api("ridingrecord/QueryRidingInfo", "querytype", "0", "userid", phone(5), "rows", "10", "page", "1")
				.contains("\"endpoint\":\"121.0731,40.8572\""));

		// the ended ride ends the code timer: a second mechanical unlock shows its code, then Back twice exits
		assertTrue(await(() -> ReflectionHelpers.getField(a, "pswTimer") == null));
		// A second manual unlock of the same bike must still work after the first ride's cleanup.
		typed(a, "100004");
		assertTrue(await(() -> visible(a, R.id.lin_psw_nearby) && visible(a, END) && server.lockOpen("100004")));
		a.findViewById(END).performClick();
		assertTrue(await(() -> !server.lockOpen("100004") && ReflectionHelpers.getField(a, "pswTimer") == null));
		// The first Back only warns and the second finishes the screen.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void faultReportSendsReportEndsRideAndFinishes() throws Exception {
		rider(6, "100004");
		NearByActivity a = map();
		typed(a, "100004");
		assertTrue(await(() -> visible(a, R.id.img_bike_fault)));
		a.findViewById(R.id.img_bike_fault).performClick();
		// The fault screen is started with the intent the map screen sent, so it carries the
		// ridden bike.
		GetBikeFaultActivity f = start(GetBikeFaultActivity.class, opened(a, GetBikeFaultActivity.class).intent);
		// Nothing is selected yet, so submitting is refused with a toast.
		f.findViewById(R.id.tv_commint_gool_getbikefault).performClick();
		assertEquals("要选择故障信息和输入设备号后才可以提交", toast());
		ImageView bell = (ImageView) f.findViewById(R.id.img_bell_bad_gool_getbikefault);
		// Each name builds both the view id and the drawable name, e.g. badtyre gives
		// img_badtyre_gool_getbikefault and badtyre_n; only bell differs, with
		// img_bell_bad_gool_getbikefault as its id but bell_n as its drawable.
		for (String icon : "bell badtyre privatelock badpedal twocedebad getoutofline brakebad badlock otherproblem".split(" ")) {
			ImageView view = (ImageView) f.findViewById(res(f, "id", "img_" + icon.replace("bell", "bell_bad") + "_gool_getbikefault"));
			view.performClick();
			assertEquals(res(f, "drawable", icon + "_n"), shadowOf(view.getDrawable()).getCreatedFromResId());
		}
		// A second click on the bell swaps its drawable to bell_f.
		bell.performClick();
		assertEquals(R.drawable.bell_f, shadowOf(bell.getDrawable()).getCreatedFromResId());
		// a photo (camera, then crop) makes the report multipart
		f.findViewById(R.id.img_photo_bikeimg_getbikefault).performClick();
		// Item 1 of the photo chooser leads to the camera intent awaited next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The camera request is answered first, then the crop request that follows it, whose data
		// extra carries an 8 by 8 bitmap.
		shadowOf(f).receiveResult(opened(f, MediaStore.ACTION_IMAGE_CAPTURE).intent, Activity.RESULT_OK, new Intent());
		shadowOf(f).receiveResult(opened(f, "com.android.camera.action.CROP").intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// The position is set at the bike because submitting the report ends the ride as well.
		atBike4();
		f.findViewById(R.id.tv_commint_gool_getbikefault).performClick();
		assertTrue(await(() -> f.isFinishing() && !server.lockOpen("100004")));
		assertTrue(ShadowToast.showedToast("提交成功"));
		// The ended ride leaves a fee record for bike 100004 on the server.
		assertTrue(api("OutstandingFee/GetOutstandingFee", "userid", phone(6)).contains("\"qrcodenum\":\"100004\""));

		// Without a bike in the intent, a selected fault alone is not enough to submit.
		GetBikeFaultActivity noBike = start(GetBikeFaultActivity.class, new Intent());
		noBike.findViewById(R.id.img_badlock_gool_getbikefault).performClick();
		noBike.findViewById(R.id.tv_commint_gool_getbikefault).performClick();
		assertEquals("要选择故障信息和输入设备号后才可以提交", toast());
		// An empty phone number counts as logged out: submitting sends the user to login and
		// closes the fault screen.
		PreferenceUtil.getInstance(a).setUserTel("");
		GetBikeFaultActivity out = start(GetBikeFaultActivity.class, new Intent());
		out.findViewById(R.id.tv_commint_gool_getbikefault).performClick();
		assertEquals("您未登录，请先登录在提交！", toast());
		opened(out, LoginActivity.class);
		assertTrue(out.isFinishing());
	}

	@Test
	public void monthCardScanShowsServerAnswer() throws Exception {
		// No bike is given: this rider never unlocks, so nothing is ended afterwards.
		rider(7, null);
		NearByActivity a = map();
		a.findViewById(R.id.img_scan_coupon).performClick();
		// Request code 333 is the coupon scan, unlike 0 for unlocking.
		answer(a, 333, SCAN, "MC20240002");
		dialog("领取成功");
		BalanceActivity wallet = start(BalanceActivity.class, new Intent());
		// The wallet screen then counts one coupon.
		assertTrue(await(() -> text(wallet, R.id.tv_ride_discountCoupon).equals("1")));
		a.findViewById(R.id.img_scan_coupon).performClick();
		// An unknown code gets the server's refusal message in the same kind of dialog.
		answer(a, 333, SCAN, "MC20249999");
		dialog("无效的月卡券码");
	}

	@Test
	public void updateCheckOffersStoreOrWebPageOnlyForNewerVersion() throws Exception {
		// setSeed returns the earlier value, which finally restores so other tests see the server
		// as before.
		Object seeded = server.setSeed("appVersion", "1.0");
		try {
			// two parts, equal to the installed major and minor: not newer
			NearByActivity shorter = map();
			// versionUpdate holds the version the screen read, which proves the check ran before
			// the absence of a dialog is trusted.
			assertTrue(await(() -> "1.0".equals(ReflectionHelpers.getField(shorter, "versionUpdate"))));
			server.setSeed("appVersion", "0.9.9");
			PreferenceUtil.getInstance(shorter).setInt("kmfFirst_start", 0);
			NearByActivity older = map();
			assertTrue(await(() -> "0.9.9".equals(ReflectionHelpers.getField(older, "versionUpdate"))));
			// 0.9.9 is older than the installed 1.0, so no update dialog is shown.
			assertEquals(null, find("有新版本，请更新！"));
			server.setSeed("appVersion", "1.0.1");
			PreferenceUtil.getInstance(older).setInt("kmfFirst_start", 0); // as closing the screen leaves it
			NearByActivity a = map();
			// 1.0.1 has a third part above the installed 1.0, so the dialog appears.
			AlertDialog update = dialog("有新版本，请更新！");
			// With no store app installed, the update opens the web download page.
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.lorrolia.sushenBike",
					opened(a, Intent.ACTION_VIEW).intent.getDataString());
			// Once the store package is installed, the same button targets that package with a
			// market link.
			PackageInfo store = new PackageInfo();
			store.packageName = "com.tencent.android.qqdownloader";
			shadowOf(a.getPackageManager()).installPackage(store);
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent market = opened(a, Intent.ACTION_VIEW).intent;
			assertEquals("market://details?id=com.lorrolia.sushenBike", market.getDataString());
			assertEquals(store.packageName, market.getPackage());
		} finally {
			server.setSeed("appVersion", seeded);
		}
	}

	@Test
	public void advertDialogShowsAndClosesWhenServerSaysNone() throws Exception {
		NearByActivity a = map();
		// The advert dialog is known by its start_img view; clicking it opens ADDialogActivity
		// with the advert's link.
		assertTrue(await(() -> advert(0) != null && advert(0).isShowing()));
		advert(0).findViewById(R.id.start_img).performClick();
		assertEquals("https://example.com/advert", opened(a, ADDialogActivity.class).intent.getStringExtra("detailURL"));
		// Dialogs shown before this point are skipped, so the next check finds only the new
		// screen's advert.
		int before = ShadowDialog.getShownDialogs().size();
		// The seed keeps a page advert but empties home and active; it is restored afterwards.
		Object adverts = server.setSeed("adverts", new JSONObject(
				"{home:[], active:[], page:[{image:'/img/advert.png', url:'https://example.com/advert'}]}"));
		try {
			map();
			// The new advert dialog must have been shown and then closed again.
			assertTrue(await(() -> advert(before) != null && !advert(before).isShowing()));
		} finally {
			server.setSeed("adverts", adverts);
		}
	}

	@Test
	public void promptsBackAndServiceControls() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// GPS disabled and notifications ignored make the screen open its two prompts on start.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_POST_NOTIFICATION,
				app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
		NearByActivity a = map();
		dialog("请打开GPS").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The location settings are opened with request code 0.
		assertEquals(0, opened(a, Settings.ACTION_LOCATION_SOURCE_SETTINGS).requestCode);
		dialog("请打开通知栏推送").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("package:com.lorrolia.sushenBike", opened(a, Settings.ACTION_APPLICATION_DETAILS_SETTINGS).intent.getDataString());

		// The service button dials the support number.
		a.findViewById(R.id.home_service).performClick();
		assertEquals("tel:4000000000", opened(a, Intent.ACTION_DIAL).intent.getDataString());
		// The back image toasts and opens login while logged out; after registering it opens
		// HomeActivity.
		a.findViewById(R.id.image_back_nearby).performClick();
		assertEquals("您未登录，请先登录！", toast());
		opened(a, LoginActivity.class);
		register(phone(8));
		a.findViewById(R.id.image_back_nearby).performClick();
		opened(a, HomeActivity.class);

		// A second activity is open to show that exiting finishes it too.
		Activity other = start(UserGuideActivity.class, new Intent());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first Back only toasts and keeps the screen.
		assertEquals("再按一次退出程序", toast());
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing() && other.isFinishing());
	}

	/**
	 * Each test passes its own n, e.g. phone(5) is "13655040005".
	 */
	private static String phone(int n) {
		return String.valueOf(13655040000L + n);
	}

	/** A registered, real-named user with balance 10, logged in; a ride of the bike is ended after the test. */
	private void rider(int n, String bike) throws Exception {
		register(phone(n));
		api("accounts/CheckRealName", "username", phone(n), "fullname", "骑行者", "cardnumber", "110101199001011234");
		server.setBalance(phone(n), 10);
		if (bike != null) {
			rides.add(phone(n) + " " + bike);
		}
	}

	private static NearByActivity map() {
		return start(NearByActivity.class, new Intent());
	}

	/** The scan button, confirmed in its tip dialog. */
	private static void scan(NearByActivity a) {
		// The scanner is awaited only after the tip dialog is confirmed.
		a.findViewById(R.id.img_scan_twoceode).performClick();
		dialog("年卡客户单次骑行2小时内免费，超出部分正常收费").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Awaits the scanner opened for the request, then answers it there: the text, then the button. */
	private static void answer(Activity a, int request, int button, String text) {
		answer(a, opened(a, CaptureActivity.class), request, button, text);
	}

	/** The scanner's screen hands its answer back to the map screen (the camera is a device). */
	private static void answer(Activity a, IntentForResult scanner, int request, int button, String text) {
		// The request code is checked first, so an answer meant for the coupon scan is never fed
		// to the unlock scan.
		assertEquals(request, scanner.requestCode);
		CaptureActivity capture = start(CaptureActivity.class, scanner.intent);
		((EditText) capture.findViewById(R.id.et_bike_num_capture)).setText(text);
		capture.findViewById(button).performClick();
		// Pressing the button must close the scanner, which sets its result code and intent; these
		// go back to a as the system would deliver them.
		assertTrue(capture.isFinishing());
		shadowOf(a).receiveResult(scanner.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	/** Unlocks by the number typed in the scanner's screen, as manual entry. */
	private static void typed(NearByActivity a, String number) {
		scan(a);
		answer(a, 0, MANUAL, number);
	}

	/** The phone stands where bike 100004 stands, so ending a ride leaves the bike where the seed puts it. */
	private static void atBike4() {
		MyApplication.Latitude = 40.8572;
		MyApplication.Longitude = 121.0731;
	}

	/** Awaits the screen (class) or intent action the app starts, skipping others. */
	private static IntentForResult opened(Activity a, Object what) {
		// A class is matched by its component's class name, anything else by the intent's action,
		// e.g. CaptureActivity.class against MediaStore.ACTION_IMAGE_CAPTURE.
		String name = what instanceof Class ? ((Class<?>) what).getName() : (String) what;
		// A one-element array lets the lambda store what it finds.
		IntentForResult[] found = { null };
		assertTrue(name, await(() -> {
			// Each poll drains started intents; those that do not match are dropped, so a later
			// opened() call will not see them.
			for (IntentForResult i; found[0] == null && (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
				found[0] = name.equals(i.intent.getComponent() != null ? i.intent.getComponent().getClassName() : i.intent.getAction()) ? i : null;
			}
			return found[0] != null;
		}));
		return found[0];
	}

	private static AlertDialog dialog(String message) {
		// The dialog text is the assert message, naming the missing dialog when the wait runs out.
		assertTrue(message, await(() -> find(message) != null));
		return find(message);
	}

	private static AlertDialog find(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only showing alert dialogs count; String.valueOf turns a missing message into "null"
			// instead of throwing.
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The advert dialog, among the dialogs shown from the index on. */
	private static Dialog advert(int from) {
		// Searching from an index lets a test skip dialogs shown by an earlier screen.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = from; i < shown.size(); i++) {
			if (shown.get(i).findViewById(R.id.start_img) != null) {
				return shown.get(i);
			}
		}
		return null;
	}

	private static int res(Activity a, String type, String name) {
		// getIdentifier returns 0 for an unknown name, which then fails the comparisons that use
		// it.
		return a.getResources().getIdentifier(name, type, a.getPackageName());
	}

	private static String toast() {
		// This gives "null" when no toast has been shown, so comparisons fail instead of throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
