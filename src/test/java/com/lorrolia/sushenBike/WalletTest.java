/*
 * Exercises the wallet screens (balance, coupons, deposit refund, bike reports and ride records)
 * under Robolectric against the server object that AppTest supplies. Each test registers or logs
 * in its own phone number, seeds that number's records on the server, then starts the activity. It
 * polls with await until the screen shows the expected values, because the answers arrive
 * asynchronously. The static helpers at the end read view texts and list rows, check which
 * activity a click starts, and drive pull gestures on the report list. Separate numbers per
 * scenario keep one test's records out of another's lists.
 */
package com.lorrolia.sushenBike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolia.sushenBike.activity.AliPayRechargeCustomActivity;
import com.lorrolia.sushenBike.activity.BalanceActivity;
import com.lorrolia.sushenBike.activity.BikeCallBackActivity;
import com.lorrolia.sushenBike.activity.CouponActivity;
import com.lorrolia.sushenBike.activity.CyclingRecordActivity;
import com.lorrolia.sushenBike.activity.DepositActivity;
import com.lorrolia.sushenBike.activity.ExpenseCalendarActivity;
import com.lorrolia.sushenBike.utils.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallet: balance, coupons, deposit refund, bike reports and ride records, against the stand-in server. */
public class WalletTest extends AppTest {
	private static final String HOLDER = "13977010001"; // holds month card MC20240003 as a coupon
	/**
	 * Static, so it outlives a single test method: loginHolder sets it after the first
	 * registration, and later tests in the class only log the holder in again.
	 */
	private static boolean holderReady;

	@Test
	public void balanceShowsWalletAndOpensItsLinks() throws Exception {
		loginHolder();
		server.setBalance(HOLDER, 12.5);
		server.setDeposit(HOLDER, 199);
		final BalanceActivity activity = start(BalanceActivity.class, new Intent());
		// All four checks share one await, so they pass together once the answers have landed. The
		// coupon count "1" is the month card that loginHolder received, and the deposit 199 must
		// also have been saved in the preferences under mCDCodeDeposit.
		assertTrue(await(() -> text(activity, R.id.tv_balance_show_new).equals("12.5")
				&& text(activity, R.id.tv_ride_deposit).equals("已交") && text(activity, R.id.tv_ride_discountCoupon).equals("1")
				&& "199".equals(PreferenceUtil.getInstance(activity).getString("mCDCodeDeposit", ""))));
		// Each assertOpens consumes the started intent, so each click is checked against its own
		// target and not against an earlier start.
		assertOpens(activity, R.id.tv_wallet_detail, ExpenseCalendarActivity.class);
		assertOpens(activity, R.id.tv_ride_recharge, AliPayRechargeCustomActivity.class);
		assertOpens(activity, R.id.lin_ride_discountCoupon, CouponActivity.class);
		assertOpens(activity, R.id.lin_ride_deposit, DepositActivity.class);

		register("13977010002"); // no deposit, no coupon
		final BalanceActivity none = start(BalanceActivity.class, new Intent());
		// Waiting for the deposit row to hide shows that the answer has been handled, so the
		// coupon count read right after is already final.
		assertTrue(await(() -> none.findViewById(R.id.lin_ride_deposit_top).getVisibility() == View.GONE));
		assertEquals("0", text(none, R.id.tv_ride_discountCoupon));

		register("13977010011"); // the server's record comes without its deposit: the balance still shows
		server.setBalance("13977010011", 3.5);
		server.setDeposit("13977010011", Double.NaN);
		final BalanceActivity unknown = start(BalanceActivity.class, new Intent());
		// Only the balance is awaited: the test passes as long as the missing deposit does not
		// stop the balance from showing.
		assertTrue(await(() -> text(unknown, R.id.tv_balance_show_new).equals("3.5")));
	}

	@Test
	public void couponListsCouponsOrServerMessage() throws Exception {
		loginHolder();
		final CouponActivity activity = start(CouponActivity.class, new Intent());
		final ListView list = (ListView) activity.findViewById(R.id.lv_coupon);
		assertTrue(await(() -> list.getAdapter().getCount() == 1));
		// The L makes the product long. 30 * 86400000 = 2,592,000,000 is above Integer.MAX_VALUE,
		// so in int arithmetic it would wrap negative. The expected end date is therefore now plus
		// 30 days, formatted in the default time zone.
		String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
		assertEquals("免押金月卡  0元\n有效期至 " + end, row(list, 0));

		register("13977010003");
		final CouponActivity none = start(CouponActivity.class, new Intent());
		assertTrue(await(() -> text(none, R.id.tv_query_coupon_tip).equals("暂无优惠券")));
		assertEquals(View.GONE, none.findViewById(R.id.lv_coupon).getVisibility());
	}

	@Test
	public void depositRefundShowsDialogAndOpensWallet() throws Exception {
		register("13977010004");
		server.setDeposit("13977010004", 199);
		final DepositActivity activity = start(DepositActivity.class, new Intent());
		// Read at once, with no await, so this is the notice shown straight after start.
		assertEquals(activity.getString(R.string.normal_notice), text(activity, R.id.tv_notice));
		activity.findViewById(R.id.tv_deposit_commint).performClick();
		assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		assertTrue(shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("退款成功"));
		// The third argument is the tolerance for comparing doubles; the refund must leave the
		// deposit at exactly 0.
		assertEquals(0, server.deposit("13977010004"), 0);
		// peek leaves the intent in place, so await can poll it; getNextStartedActivity then takes
		// it to check that the wallet screen opened.
		assertTrue(await(() -> shadowOf(activity).peekNextStartedActivity() != null));
		assertEquals(BalanceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void depositNoticeAndRefusedRefund() throws Exception {
		loginHolder();
		final DepositActivity coupons = start(DepositActivity.class, new Intent());
		// The holder has one coupon, so the notice is deposit_notice formatted with "1".
		assertTrue(await(() -> text(coupons, R.id.tv_notice).equals(coupons.getString(R.string.deposit_notice, "1"))));

		register("13977010005");
		server.setMembership("13977010005", "半年卡");
		final DepositActivity member = start(DepositActivity.class, new Intent());
		assertTrue(await(() -> text(member, R.id.tv_notice).equals(member.getString(R.string.membership_notice, "半年卡"))));
		// A member is shown the membership notice and gets no refund button.
		assertEquals(View.GONE, member.findViewById(R.id.tv_deposit_commint).getVisibility());

		// the deposit changes (a new payment) between the pay id query and the refund: the server's message shows
		register("13977010006");
		// Both the answers and the main looper are drained before the click, so the screen has its
		// loaded state when the refund starts.
		server.setDeposit("13977010006", 199);
		final DepositActivity refused = start(DepositActivity.class, new Intent());
		awaitAnswers();
		shadowOf(Looper.getMainLooper()).idle();
		refused.findViewById(R.id.tv_deposit_commint).performClick();
		awaitAnswers(); // the pay id has come back, not yet handled
		// Placed between the pay id reply and its handling, so the refund the app then requests
		// meets the changed deposit. The server keeps 199 and the screen toasts the refusal and
		// finishes.
		server.setDeposit("13977010006", 199);
		assertTrue(await(() -> "退款失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
		assertTrue(refused.isFinishing());
		assertEquals(199, server.deposit("13977010006"), 0);
	}

	@Test
	public void bikeReportsListReloadAndLoadMore() throws Exception {
		register("13977010007");
		report("13977010007", "100001");
		final BikeCallBackActivity activity = start(BikeCallBackActivity.class, new Intent());
		final ListView list = (ListView) activity.findViewById(R.id.lv_bike_callback);
		assertTrue(await(() -> list.getAdapter().getCount() == 1));
		assertTrue(row(list, 0).startsWith("单车编号 100001\n"));
		// A row ends with the state text, a space, then the reason, which is empty here; hence the
		// trailing space.
		assertTrue(row(list, 0).endsWith("审核处理中 "));

		// Index 0 is the newest report, the same order as the list rows (see
		// bikeReportStatesAndNone).
		server.setReportState("13977010007", 0, "1", "");
		// A pull down from y 10 to y 400 asks for a reload, which picks up the new state.
		pull(activity, 10, 400);
		assertTrue(await(() -> row(list, 0).endsWith("审核已通过 ")));

		// 11 reports: a pull up adds the second page; one past the last page keeps the list
		for (int i = 2; i <= 11; i++) {
			report("13977010007", String.valueOf(100000 + i));
		}
		final BikeCallBackActivity more = start(BikeCallBackActivity.class, new Intent());
		final ListView all = (ListView) more.findViewById(R.id.lv_bike_callback);
		// Reports 100001 to 100011 exist, but the first load shows one page of 10.
		assertTrue(await(() -> all.getAdapter().getCount() == 10));
		pull(more, 400, 10);
		assertTrue(await(() -> all.getAdapter().getCount() == 11));
		// Newest first, so the one row added by the second page at index 10 is the oldest report,
		// 100001.
		assertTrue(row(all, 10).startsWith("单车编号 100001\n"));
		pull(more, 400, 10);
		// Answers and the looper are drained before the count is read, so any reply to the pull
		// past the last page has been handled and has still left 11 rows visible.
		awaitAnswers();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(11, all.getAdapter().getCount());
		assertEquals(View.VISIBLE, all.getVisibility());
	}

	/** A pull on the report list from y0 to y1 (up: from its end), and the second the screen waits before acting on it. */
	private static void pull(Activity activity, float y0, float y1) {
		ListView list = (ListView) activity.findViewById(R.id.lv_bike_callback);
		// Scrolls the list to its end for a pull up, or to its start for a pull down; the
		// container reports a pull only when the list cannot scroll further that way.
		list.setSelection(y1 < y0 ? list.getCount() - 1 : 0);
		// Lets the selection take effect before the gesture checks whether the list can still
		// scroll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View pull = activity.findViewById(R.id.pull_refresh_view_fragment_query_bcb);
		long t = SystemClock.uptimeMillis();
		// dy is y1 - y0, here ±390 px, well past the touch slop. The MOVE lets the container take
		// over the gesture, so the UP reaches its onTouchEvent, which fires the listener.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, y1, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void bikeReportStatesAndNone() throws Exception {
		register("13977010008");
		report("13977010008", "100002");
		report("13977010008", "100003");
		server.setReportState("13977010008", 0, "2", "照片不清晰");
		server.setReportState("13977010008", 1, "7", "");
		final BikeCallBackActivity activity = start(BikeCallBackActivity.class, new Intent());
		final ListView list = (ListView) activity.findViewById(R.id.lv_bike_callback);
		assertTrue(await(() -> list.getAdapter().getCount() == 2));
		// Report 100003 was reported last, so it is row 0 and carries the state set at index 0:
		// state "2" with its reason. Row 1 has state "7", which shows as the abnormal-state text.
		assertTrue(row(list, 0).startsWith("单车编号 100003\n") && row(list, 0).endsWith("审核被拒绝 照片不清晰"));
		assertTrue(row(list, 1).startsWith("单车编号 100002\n") && row(list, 1).endsWith("审核状态异常 "));

		register("13977010009");
		final BikeCallBackActivity none = start(BikeCallBackActivity.class, new Intent());
		assertTrue(await(() -> text(none, R.id.tv_query_bcb_tip).equals("暂无记录")));
		assertEquals(View.GONE, none.findViewById(R.id.lv_bike_callback).getVisibility());
	}

	@Test
	public void cyclingRecordListsRidesAndBackFinishes() throws Exception {
		register("13977010010");
		server.setBalance("13977010010", 10);
		// A balance is set before the unlock; after TerminateRiding ends the ride, the record list
		// has exactly one ride.
		assertTrue(api("locks/Onlock", "userid", "13977010010", "deviceno", "860001000009").contains("开锁成功"));
		api("locks/TerminateRiding", "userid", "13977010010", "deviceno", "860001000009");
		final CyclingRecordActivity activity = start(CyclingRecordActivity.class, new Intent());
		// The list is null-checked first because it may not be found in the layout yet when
		// polling starts.
		assertTrue(await(() -> activity.findViewById(R.id.lv_query_all) != null
				&& ((ListView) activity.findViewById(R.id.lv_query_all)).getAdapter().getCount() == 1));
		String row = row((ListView) activity.findViewById(R.id.lv_query_all), 0);
		// The row is passed as the message, so a failure shows the text that was actually there.
		assertTrue(row, row.startsWith("单车编号 SS100009 (860001000009)\n开始 ") && row.endsWith("\n金额 1元"));

		activity.findViewById(R.id.image_back_cycling_record).performClick();
		assertTrue(activity.isFinishing());
	}

	/** Registers the holder once, with a month card received as a coupon, and logs the device in as it. */
	private static void loginHolder() throws Exception {
		if (!holderReady) {
			register(HOLDER);
			// The receive reply must contain "0037" for the holder's setup to count; otherwise the
			// flag stays false and the next call retries.
			assertTrue(api("Coupon/ReceiveMonthCard", "username", HOLDER, "monthCardNumber", "MC20240003").contains("0037"));
			holderReady = true;
		}
		// Runs on every call, because a register in between may have switched the device to
		// another number.
		PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setUserTel(HOLDER);
	}

	private static void report(String phone, String bike) throws Exception {
		// Each call adds one report for the given bike with the same fixed title and content.
		api("UploadFile/SubmitUserFeedback", "UserId", phone, "deviceNo", bike, "title", "车铃坏了", "content", "不响");
	}

	private static void assertOpens(Activity activity, int id, Class<?> target) {
		activity.findViewById(id).performClick();
		// If the click starts nothing, getNextStartedActivity returns null, and the test stops
		// with an exception on the getComponent call.
		assertEquals(target.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int position) {
		// A null convertView makes the adapter build a new row; the cast expects each row to be a
		// single TextView holding the whole text.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}
}
