/*
 * Each test starts one component directly, drives it with extras, preferences, broadcasts or
 * lifecycle calls, then awaits what it shows or what reaches the test server. State shared with
 * the app is its preferences, such as fenceList and the time in the user file, the static
 * MyApplication.EQUIPMENTNAME, and the server's account and ride state. The helpers at the end
 * build the lock-check intent and a fence square, read the service's private scheduler and act out
 * the home key.
 */
package com.lorrolia.sushenBike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.lorrolia.sushenBike.activity.BaseActivity;
import com.lorrolia.sushenBike.activity.DialogActivity;
import com.lorrolia.sushenBike.activity.HomePageADActivity;
import com.lorrolia.sushenBike.activity.ShareActivity;
import com.lorrolia.sushenBike.cloud.AMApCloudImageCache;
import com.lorrolia.sushenBike.services.LocationService;
import com.lorrolia.sushenBike.share.WBShareActivity;
import com.lorrolia.sushenBike.utils.PreferenceUtil;
import com.umeng.socialize.media.WBShareCallBackActivity;

import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** DialogActivity's lock check, LocationService, BaseActivity's advert on return, the share screen and image cache. */
public class ServicesTest extends AppTest {

	@Test
	public void lockCheckSendsLockTypeByFlagAndShowsServerMessage() throws Exception {
		// The test registers a fixed phone used by no other test, so the lock check runs as this
		// user.
		String phone = "13900020001";
		register(phone);
		// 关锁: lockType 202; the bike is not ridden, so the server finds it closed
		final TextView closeTime = (TextView) dialog("860001000002", "关锁").findViewById(R.id.tv_time_show);
		// The countdown text is replaced by the close-success message once the server answers, and
		// the same text is toasted.
		assertTrue(await(() -> "关锁成功".equals(closeTime.getText().toString())));
		assertEquals("关锁成功", ShadowToast.getTextOfLatestToast());
		// any other flag: lockType 201; the user rides the bike, so the server finds it open
		server.setBalance(phone, 10);
		// Starting a ride opens the lock, so the open check has an open lock to find.
		api("locks/Onlock", "userid", phone, "deviceno", "860001000003");
		final TextView openTime = (TextView) dialog("860001000003", "开锁").findViewById(R.id.tv_time_show);
		assertTrue(await(() -> "开锁成功".equals(openTime.getText().toString())));
	}

	@Test
	public void backDuringCountdownClosesDialog() {
		// an unknown device: the server's answer does not end the countdown
		DialogActivity dialog = dialog("000000000000", "开锁");
		// For an unknown device the view keeps showing countdown digits.
		final TextView time = (TextView) dialog.findViewById(R.id.tv_time_show);
		assertTrue(await(() -> time.getText().toString().matches("\\d+")));
		// Back during the countdown closes the dialog and writes the back text into the countdown
		// view.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isFinishing());
		assertEquals("返回！", time.getText().toString());
	}

	@Test
	public void locationServiceReportsWhetherInsideStoredFences() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Starting the app started LocationService, which is the next started service.
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		final String phone = "13900030001";
		register(phone);
		// The service reports for the device named here.
		MyApplication.EQUIPMENTNAME = "SS100001";
		// The device position has defaults; the fences are built around it, so the test holds
		// wherever the position is set.
		double lat = Double.parseDouble(System.getProperty("device.latitude", "40.8600"));
		double lng = Double.parseDouble(System.getProperty("device.longitude", "121.0700"));
		// The away fence lies 0.05 degrees north and cannot contain the point, while around is
		// centred on it, e.g. with lat 40.86 it spans about 40.855 to 40.865.
		String away = square(lat + 0.05, lng), around = square(lat, lng);
		PreferenceUtil.getInstance(app).setString("fenceList", "[" + away + "]");
		// With only the far fence stored, the report says outside.
		ServiceController<LocationService> outside = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		assertTrue(await(() -> "false SS100001 1".equals(server.fence(phone))));
		outside.destroy();
		// Destroying the service shuts its scheduler down.
		assertTrue(scheduler(outside.get()).isShutdown());

		// Being inside any stored fence gives true, even though the first is still the far one.
		PreferenceUtil.getInstance(app).setString("fenceList", "[" + away + "," + around + "]");
		ServiceController<LocationService> inside = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		assertTrue(await(() -> "true SS100001 1".equals(server.fence(phone))));
		inside.destroy();
	}

	@Test
	public void backAfterHomeKeyAndFiveMinutesShowsAdvert() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<ShareActivity> page = Robolectric.buildActivity(ShareActivity.class).setup();
		// the home key, back at once: no advert
		homeKey(app, page);
		page.restart().start().resume();
		// Fifty idles of 20 ms give about a second for a wrongly started advert to appear.
		for (int i = 0; i < 50; i++) { // a second for answers that should not come
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(shadowOf(page.get()).getNextStartedActivity());

		// the home key, back more than 5 minutes after it
		homeKey(app, page);
		// The home key stored its time in the user preferences within the last 5 s.
		long pressed = app.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("time", 0);
		assertTrue(Math.abs(System.currentTimeMillis() - pressed) < 5000);
		// Moving that time back 301000 ms, 5 minutes and 1 s, makes the return count as after five
		// minutes without waiting.
		app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putLong("time", pressed - 301000).commit();
		page.restart().start().resume();
		assertTrue(await(() -> shadowOf(page.get()).peekNextStartedActivity() != null));
		Intent advert = shadowOf(page.get()).getNextStartedActivity();
		assertEquals(HomePageADActivity.class.getName(), advert.getComponent().getClassName());
		// The advert carries the image path and the detail link of the server's home advert.
		assertTrue(advert.getStringExtra("urlHPAD").endsWith("/img/home.png"));
		assertEquals("https://example.com/home", advert.getStringExtra("urlDetailHP"));

		HomePageADActivity shown = start(HomePageADActivity.class, advert);
		LinearLayout screen = (LinearLayout) shown.findViewById(R.id.lin_plain);
		// The image is the last child and loads later, so its bitmap is awaited.
		final ImageView image = (ImageView) screen.getChildAt(screen.getChildCount() - 1);
		assertTrue(await(() -> image.getDrawable() instanceof BitmapDrawable));
		assertTrue(shownTexts(screen).contains("https://example.com/home"));
	}

	@Test
	public void shareScreenStartsAndCloudImageCacheKeepsBitmapsByUrl() {
		WBShareActivity share = Robolectric.buildActivity(WBShareActivity.class).setup().get();
		assertTrue(share instanceof WBShareCallBackActivity);
		assertFalse(share.isFinishing());

		// The first bitmap put for a URL stays; a second put for the same URL does not replace it,
		// and an empty URL is not stored.
		ImageLoader.ImageCache cache = new AMApCloudImageCache();
		Bitmap first = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		Bitmap second = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		cache.putBitmap("http://a/1.png", first);
		cache.putBitmap("http://a/1.png", second);
		cache.putBitmap("", second);
		assertSame(first, cache.getBitmap("http://a/1.png"));
		assertNull(cache.getBitmap(""));
		assertNull(cache.getBitmap("http://a/2.png"));
		// bitmaps count by their size: six of 1 MB do not all fit
		for (int i = 0; i < 6; i++) {
			// Each 512 by 512 ARGB_8888 bitmap is 512 × 512 × 4 = 1,048,576 bytes.
			cache.putBitmap("http://a/big" + i + ".png", Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));
		}
		// After six puts the first is gone and the last is kept.
		assertNull(cache.getBitmap("http://a/big0.png"));
		assertTrue(cache.getBitmap("http://a/big5.png") != null);
	}

	/**
	 * The device goes in the time extra and the flag in lockFlag, the names DialogActivity reads.
	 */
	private static DialogActivity dialog(String device, String lockFlag) {
		return start(DialogActivity.class, new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class)
				.putExtra("time", device).putExtra("lockFlag", lockFlag));
	}

	/** A square fence 0.01 degrees wide around the point, as PreferenceUtil stores it. */
	private static String square(double lat, double lng) {
		// The corners run south-west, south-east, north-east and north-west, each as [lat,lng].
		double d = 0.005;
		return "[[" + (lat - d) + "," + (lng - d) + "],[" + (lat - d) + "," + (lng + d) + "],[" + (lat + d) + "," + (lng + d)
				+ "],[" + (lat + d) + "," + (lng - d) + "]]";
	}

	private static ExecutorService scheduler(LocationService service) throws Exception {
		// The scheduler field is private, so reflection reads it to check that destroy shut it
		// down.
		java.lang.reflect.Field field = LocationService.class.getDeclaredField("scheduler");
		field.setAccessible(true);
		return (ExecutorService) field.get(service);
	}

	/** The home key: the system's close-dialogs broadcast with reason homekey, then the page goes to the back. */
	private static void homeKey(Application app, ActivityController<? extends BaseActivity> page) {
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		// Idling the main looper delivers the broadcast before the page is paused and stopped.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		page.pause().stop();
	}
}
