/*
 * HomeActivity, started with a null intent, shows NewSetFragment with the user's data loaded from
 * StubServer: points, avatar and membership badge. The tests check the logged-out prompts, the
 * screen each link opens, and the extras some intents carry. They also check that a pull down
 * reloads the membership, and that leaving the page while answers are pending or a refresh is due
 * does not crash. The server's per-phone state comes from register and setMembership. Drawables
 * are compared by their shared constant state through same().
 */
package com.lorrolia.sushenBike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolia.sushenBike.activity.BalanceActivity;
import com.lorrolia.sushenBike.activity.CyclingRecordActivity;
import com.lorrolia.sushenBike.activity.FeedBackNewActivity;
import com.lorrolia.sushenBike.activity.HalfYearCardActivity;
import com.lorrolia.sushenBike.activity.HomeActivity;
import com.lorrolia.sushenBike.activity.LoginActivity;
import com.lorrolia.sushenBike.activity.MyIntegralActivity;
import com.lorrolia.sushenBike.activity.MySetActivity;
import com.lorrolia.sushenBike.activity.NearByActivity;
import com.lorrolia.sushenBike.activity.OrderBikeActivity;
import com.lorrolia.sushenBike.activity.PersonalDataActivity;
import com.lorrolia.sushenBike.activity.ShareActivity;
import com.lorrolia.sushenBike.activity.UserGuideActivity;
import com.lorrolia.sushenBike.activity.YearCardActivity;
import com.lorrolia.sushenBike.utils.PreferenceUtil;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The "my" page: HomeActivity showing NewSetFragment. */
public class MyPageTest extends AppTest {

	@Test
	public void loggedOutAsksToLogInAndLinksGoToLogin() {
		// With no phone stored, the page toasts a login request as it starts.
		HomeActivity home = start(HomeActivity.class, null);
		assertEquals("您未登录，请先登录！", ShadowToast.getTextOfLatestToast());
		for (int id : new int[] { R.id.image_set_icon, R.id.tv_usertel_myself }) {
			home.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
		}
		// the Back key is handed to NewSetFragment.onKey: back to the map screen
		home.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(NearByActivity.class.getName(), next(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void loggedInShowsUserDataAndOpensEachScreen() throws Exception {
		register("13800005678");
		final HomeActivity home = start(HomeActivity.class, null);
		final TextView integral = (TextView) home.findViewById(R.id.tv_integal_myself);
		final View badge = home.findViewById(R.id.tv_memberShip_myself);
		final ImageView icon = (ImageView) home.findViewById(R.id.image_set_icon);
		// Waits for all the server's answers: 100 points, the badge hidden for a user without
		// membership, and the default avatar replaced.
		assertTrue(await(() -> "积分100".equals(integral.getText().toString()) && badge.getVisibility() == View.INVISIBLE
				&& !same(icon.getDrawable(), R.drawable.tolerant_icon)));
		// the server's avatar: one colour drawn from the user's number
		assertEquals("13800005678".hashCode() & 0xffffff, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1) & 0xffffff);
		// The middle four digits of the phone are masked.
		assertEquals("138****5678", ((TextView) home.findViewById(R.id.tv_usertel_myself)).getText().toString());
		assertEquals("1.0.0", ((TextView) home.findViewById(R.id.tv_ver)).getText().toString().trim());

		// Each pair is a view id and the activity its click must open; next() consumes each intent
		// in turn.
		Object[][] links = { { R.id.lin_my_money_myself, BalanceActivity.class },
				{ R.id.lin_my_record_myself, CyclingRecordActivity.class }, { R.id.lin_my_order_myself, OrderBikeActivity.class },
				{ R.id.lin_my_share_myself, ShareActivity.class }, { R.id.lin_my_help_myself, UserGuideActivity.class },
				{ R.id.lin_my_company_myself, MySetActivity.class }, { R.id.tv_integal_myself, MyIntegralActivity.class } };
		for (Object[] link : links) {
			home.findViewById((Integer) link[0]).performClick();
			assertEquals(((Class<?>) link[1]).getName(), next(home).getComponent().getClassName());
		}
		home.findViewById(R.id.ll_feedback).performClick();
		Intent feedback = next(home);
		assertEquals(FeedBackNewActivity.class.getName(), feedback.getComponent().getClassName());
		// The feedback screen is given the phone as the "tel" extra.
		assertEquals("13800005678", feedback.getStringExtra("tel"));
		// not real-named yet: told so, then the personal data screen
		home.findViewById(R.id.tv_usertel_myself).performClick();
		assertEquals("您未实名认证，请先实名认证！！", ShadowToast.getTextOfLatestToast());
		assertEquals(PersonalDataActivity.class.getName(), next(home).getComponent().getClassName());

		home.findViewById(R.id.image_back_mtset).performClick();
		assertEquals(NearByActivity.class.getName(), next(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void memberBadgeOpensItsCardAndPullDownReloads() throws Exception {
		String phone = "13800015678";
		register(phone);
		server.setMembership(phone, "年卡");
		HomeActivity home = start(HomeActivity.class, null);
		final View badge = home.findViewById(R.id.tv_memberShip_myself);
		// The year membership set on the server selects the year_card background; the card screen
		// gets "0" as remainingDays.
		assertTrue(await(() -> same(badge.getBackground(), R.drawable.year_card)));
		badge.performClick();
		Intent card = next(home);
		assertEquals(YearCardActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("0", card.getStringExtra("remainingDays"));

		server.setMembership(phone, "半年卡");
		View pull = home.findViewById(R.id.pull_refresh_view_fragment_userdata);
		// A downward drag from y 10 to 300; the one-second idle lets the delayed reload run before
		// the new badge is awaited.
		pull.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		pull.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
		pull.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(await(() -> same(badge.getBackground(), R.drawable.halfyear_card)));
		badge.performClick();
		assertEquals(HalfYearCardActivity.class.getName(), next(home).getComponent().getClassName());
	}

	@Test
	public void avatarTheServerLacksShowsFailedImage() {
		// The phone is stored only locally, so the server has no avatar for it.
		PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setUserTel("13800025678"); // not on the server
		HomeActivity home = start(HomeActivity.class, null);
		final ImageView icon = (ImageView) home.findViewById(R.id.image_set_icon);
		assertTrue(await(() -> same(icon.getDrawable(), R.drawable.geticon_fail)));
	}

	@Test
	public void leavingBeforeAnswersOrWithinARefreshDoesNotCrash() throws Exception {
		String phone = "13800035678";
		register(phone);
		server.setMembership(phone, "年卡");
		// the page is left before the user data and membership answers come (the server waits on its lock meanwhile)
		synchronized (server) {
			Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
		}
		// The answers then arrive at the destroyed page, and the idle delivers them.
		awaitAnswers();
		shadowOf(Looper.getMainLooper()).idle();
		// the page is left within the second after a pull down
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		awaitAnswers();
		shadowOf(Looper.getMainLooper()).idle();
		View pull = home.get().findViewById(R.id.pull_refresh_view_fragment_userdata);
		pull.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		pull.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
		pull.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300));
		// Destroyed right after the pull, before the one-second delay; idleFor then runs the
		// delayed reload on the destroyed page.
		home.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		awaitAnswers();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent next(HomeActivity home) {
		return shadowOf(home).getNextStartedActivity();
	}

	/**
	 * Identical ConstantState means the drawable came from that resource; a null drawable never
	 * matches.
	 */
	private static boolean same(Drawable drawable, int resId) {
		return drawable != null && drawable.getConstantState() == RuntimeEnvironment.getApplication()
				.getResources().getDrawable(resId).getConstantState();
	}

	private static MotionEvent touch(int action, float y) {
		// Down time and event time are both now, x is fixed at 10 and meta state is 0.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
	}
}
