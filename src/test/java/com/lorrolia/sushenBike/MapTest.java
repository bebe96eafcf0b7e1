/*
 * Tests NearByActivity against the server's bike positions and reservations. The device position
 * is LAT and LNG unless the system properties device.latitude and device.longitude override it.
 * awaitCentre asks the server directly how many bikes lie around a point and waits for a new
 * centre marker showing that count. The phone field records the logged-in user so cleanUp can end
 * a reservation still held on the shared server. cleanUp also cancels NearByActivity's static
 * timer, so that no countdown carries into the next test.
 */
package com.lorrolia.sushenBike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.cloud.CloudItem;
import com.amap.api.services.cloud.CloudSearch;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.lorrolia.sushenBike.activity.AliPayRechargeCustomActivity;
import com.lorrolia.sushenBike.activity.LoginActivity;
import com.lorrolia.sushenBike.activity.NearByActivity;
import com.lorrolia.sushenBike.activity.RealNameActivity;
import com.lorrolia.sushenBike.amap.AMapUtil;
import com.lorrolia.sushenBike.url.HttpURL;
import com.lorrolia.sushenBike.utils.PreferenceUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The map screen: nearby bikes, a bike's panel and route, and reserving a bike. */
public class MapTest extends AppTest {
	private static final double LAT = 40.8600, LNG = 121.0700; // the device position (default)
	/**
	 * Set by the reservation tests; null means cleanUp has no reservation to look for.
	 */
	private String phone;

	@After
	public void cleanUp() throws Exception {
		System.clearProperty("device.latitude");
		System.clearProperty("device.longitude");
		// TABLE is static, so cloud items added here would otherwise show up in later tests.
		CloudSearch.TABLE.clear();
		// The timer is a static of NearByActivity that outlives the activity, so it is cancelled
		// and cleared here.
		if (NearByActivity.timer != null) {
			NearByActivity.timer.cancel();
			NearByActivity.timer = null;
		}
		// QueryBespeakNow answers with a JSON array whose first element carries seqno when a
		// reservation is held; UpdateBespeak with State "3" ends it.
		String held = phone == null ? "" : api("Bespeak/QueryBespeakNow", "userId", phone);
		if (held.contains("seqno")) {
			api("Bespeak/UpdateBespeak", "SeqNo", new JSONArray(held).getJSONObject(0).getString("seqno"), "State", "3");
		}
	}

	@Test
	public void nearbyBikesReloadOnFarMovesRefreshAndLocate() throws Exception {
		Activity a = launch();
		AMap map = map(a);
		Marker centre = awaitCentre(map, null, LAT, LNG);
		assertTrue(centre.animationStarted);

		// a 300 m move keeps the markers; a 1 km move reloads around the new centre
		ArrayList<Marker> shown = new ArrayList<Marker>(map.getMarkers());
		// With about 111 km per degree, 0.0027° of latitude is about 300 m and 0.009° about 1 km;
		// only the farther move reloads.
		moveTo(map, LAT - 0.0027, LNG);
		settle();
		// List equality means the very same marker objects in the same order, so nothing was
		// redrawn.
		assertEquals(shown, map.getMarkers());
		moveTo(map, LAT - 0.009, LNG);
		centre = awaitCentre(map, centre, LAT - 0.009, LNG);

		// Refresh reloads around the current centre; awaitCentre is given the old marker, so a
		// reload with an unchanged count still counts.
		a.findViewById(R.id.img_refresh).performClick();
		centre = awaitCentre(map, centre, LAT - 0.009, LNG);

		// the device moves far away: the map reports it (MyApplication follows) and the server has no bikes there
		System.setProperty("device.latitude", "30.5");
		System.setProperty("device.longitude", "110.5");
		map.setMyLocationStyle(map.myLocationStyle);
		assertTrue(await(() -> "附近暂无单车".equals(ShadowToast.getTextOfLatestToast())));
		// MyApplication's static Latitude and Longitude follow the position the map reports.
		assertEquals(30.5, MyApplication.Latitude, 0);
		assertEquals(110.5, MyApplication.Longitude, 0);

		// back home, locate brings the map back to the device and reloads there
		System.clearProperty("device.latitude");
		System.clearProperty("device.longitude");
		// Locate moves the camera back to the device position exactly, as the zero-tolerance check
		// shows, and reloads there.
		a.findViewById(R.id.img_location).performClick();
		centre = awaitCentre(map, centre, LAT, LNG);
		assertEquals(LAT, map.getCameraPosition().target.latitude, 0);

		// the cloud search draws the table's items around the centre
		CloudSearch.TABLE.add(new CloudItem("1", new LatLonPoint(LAT + 0.001, LNG), "站点一", "示例站点"));
		a.findViewById(R.id.img_refresh).performClick();
		assertTrue(await(() -> marker(map, "站点一") != null));

		// a station without a name has a marker without a title; a tap on it, then on the map before its route is back
		CloudSearch.TABLE.add(new CloudItem("2", new LatLonPoint(LAT + 0.002, LNG + 0.002), null, "无名站点"));
		a.findViewById(R.id.img_refresh).performClick();
		// Exact double comparison works because the marker keeps the position computed the same
		// way for the item.
		assertTrue(await(() -> map.getMarkers().stream().anyMatch(m -> m.getTitle() == null && m.getPosition().latitude == LAT + 0.002)));
		Marker unnamed = map.getMarkers().stream().filter(m -> m.getTitle() == null && m.getPosition().latitude == LAT + 0.002).findFirst().get();
		// The click is handled and opens the panel even without a title; the map click that
		// follows comes before the route answer and must still close it.
		assertTrue(map.performMarkerClick(unnamed));
		assertTrue(a.findViewById(R.id.lin_map_lin).isShown());
		map.performMapClick(new LatLng(LAT, LNG));
		assertFalse(a.findViewById(R.id.lin_map_lin).isShown());
	}

	@Test
	public void bikesWithoutPositionGetNoMarkerAndOneWithoutNumberAsksForRefresh() throws Exception {
		// an answer the stand-in server never gives: a bike without a position, one without a number, one plain
		byte[] answer = ("[{\"qrcodenum\":\"2001\",\"longitude\":\"\",\"gpsaddress\":\"甲\"},"
				+ "{\"qrcodenum\":null,\"longitude\":\"121.072\",\"latitude\":\"40.861\",\"gpsaddress\":\"乙\"},"
				+ "{\"qrcodenum\":\"2003\",\"longitude\":\"121.068\",\"latitude\":\"40.859\",\"gpsaddress\":\"丙\"}]")
				.getBytes("UTF-8");
		// A separate server on a free port answers every path with the fixed body.
		HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		own.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		own.start();
		// URL_GETMYMAPDATA is a mutable static; it is restored in finally so later tests use
		// StubServer again.
		String served = HttpURL.URL_GETMYMAPDATA;
		HttpURL.URL_GETMYMAPDATA = "http://127.0.0.1:" + own.getAddress().getPort() + "/";
		try {
			Activity a = launch();
			AMap map = map(a);
			// The count in the centre title covers all three bikes, including the one without a
			// position.
			assertTrue(await(() -> marker(map, "附近单车(3)") != null));
			// The bike without a position gets no marker at all.
			assertEquals(null, marker(map, "2001"));
			assertEquals("丙", marker(map, "2003").getSnippet());
			// The numberless bike's marker is titled "null"; its click is not handled and asks for
			// a refresh.
			assertFalse(map.performMarkerClick(marker(map, "null")));
			assertEquals("请刷新一下！", ShadowToast.getTextOfLatestToast());
			// Reads the private field mDialog reflectively; null shows the loading dialog was
			// dismissed once the answer was drawn.
			assertEquals(null, (Object) ReflectionHelpers.getField(a, "mDialog")); // the loading dialog is closed
		} finally {
			HttpURL.URL_GETMYMAPDATA = served;
			own.stop(0);
		}
	}

	@Test
	public void markerClickShowsBikePanelAndRouteUntilMapClick() throws Exception {
		Activity a = launch();
		AMap map = map(a);
		Marker centre = awaitCentre(map, null, LAT, LNG);
		Marker bike = marker(map, "1000");
		View panel = a.findViewById(R.id.lin_map_lin);
		// The centre marker's click is not handled, and a map click with no panel open leaves it
		// hidden.
		assertFalse(map.performMarkerClick(centre));
		map.performMapClick(new LatLng(LAT, LNG));
		assertFalse(panel.isShown());

		assertTrue(map.performMarkerClick(bike));
		assertTrue(panel.isShown());
		assertEquals("牌照号：" + bike.getTitle(), text(a, R.id.tv_nearby_mysbh));
		assertEquals(bike.getSnippet(), text(a, R.id.tv_nearby_address));
		// Distance and walking time are both derived from this straight line, the time as metres
		// divided by WalkPath.WALK_SPEED and rounded.
		float metres = AMapUtils.calculateLineDistance(new LatLng(LAT, LNG), bike.getPosition());
		// The texts are compared only once the walking route has been drawn as a single polyline.
		assertTrue(await(() -> map.getPolylines().size() == 1));
		assertEquals(AMapUtil.getFriendlyLength((int) metres), text(a, R.id.tv_nearby_dis));
		assertEquals(AMapUtil.getFriendlyTime((int) Math.round(metres / WalkPath.WALK_SPEED)), text(a, R.id.tv_nearby_bike_sbh));
		// the fee rule fetched on the click is stored and shown on the next click
		assertTrue(await(() -> "每30分钟1元".equals(PreferenceUtil.getInstance(a).getString("mCSMessage", ""))));

		map.performMapClick(new LatLng(LAT, LNG));
		assertFalse(panel.isShown());
		// The map click clears the route along with the panel.
		assertTrue(map.getPolylines().isEmpty());

		map.performMarkerClick(bike);
		assertEquals("1元", text(a, R.id.tv_nearby_bike_money));
		assertEquals("每30分钟1元", text(a, R.id.tv_nearby_bike_money_word));
		map.performMapClick(new LatLng(LAT, LNG));
		assertFalse(panel.isShown());
	}

	@Test
	public void reserveAsksLoginRealNameAndBalanceThenReservesRingsAndCancels() throws Exception {
		Activity a = launch();
		AMap map = map(a);
		awaitCentre(map, null, LAT, LNG);
		Marker bike = marker(map, "1000");
		map.performMarkerClick(bike);
		View order = a.findViewById(R.id.tv_nearby_order);
		// With no phone stored, reserving toasts a login request and opens LoginActivity.
		order.performClick();
		assertEquals("您未登录，请先登录！", ShadowToast.getTextOfLatestToast());
		// Other screens the map screen may have started are drained; only the last one counts.
		assertEquals(LoginActivity.class.getName(), startedAfterwards(a));
		phone = "13900770001";
		// Registered but with no mFullName stored, reserving opens the real-name screen.
		register(phone);
		order.performClick();
		assertEquals(RealNameActivity.class.getName(), startedAfterwards(a));
		// what login stores from the user's info
		PreferenceUtil.getInstance(a).setString("mFullName", "张三");
		// A balance of 0.5 sends the user to recharge; 10 lets the reservation go through.
		PreferenceUtil.getInstance(a).setString("mBalanceMoney", "0.5");
		order.performClick();
		assertEquals(AliPayRechargeCustomActivity.class.getName(), startedAfterwards(a));
		PreferenceUtil.getInstance(a).setString("mBalanceMoney", "10");
		order.performClick();

		awaitReservation(a, map, bike);
		// With a valid reservation, ringing shows no toast, so any message would raise the count.
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(R.id.tv_RingFindBike).performClick();
		// settle waits for the ring request to finish and its answer to be delivered before
		// counting.
		settle();
		assertEquals(toasts, ShadowToast.shownToastCount());

		a.findViewById(R.id.tv_nearby_order_cancel).performClick();
		assertTrue(await(() -> !a.findViewById(R.id.lin_map_lin_order).isShown()));
		assertTrue(a.findViewById(R.id.img_refresh).isShown());
		assertTrue(map.getPolylines().isEmpty());
		// After cancelling, the server reports no current reservation.
		assertTrue(api("Bespeak/QueryBespeakNow", "userId", phone).contains("暂无预约"));
	}

	@Test
	public void reservationEndedElsewhereRingsWithMessageAndCancelSaysNotReserved() throws Exception {
		// Ends the reservation on the server while the screen still shows it; ringing and
		// cancelling then get the server's not-reserved messages, and cancelling still closes the
		// panel.
		Activity a = reserved("13900770002");
		String held = api("Bespeak/QueryBespeakNow", "userId", phone);
		api("Bespeak/UpdateBespeak", "SeqNo", new JSONArray(held).getJSONObject(0).getString("seqno"), "State", "3");

		a.findViewById(R.id.tv_RingFindBike).performClick();
		assertTrue(await(() -> "该车不在您的预约中".equals(ShadowToast.getTextOfLatestToast())));
		a.findViewById(R.id.tv_nearby_order_cancel).performClick();
		assertTrue(await(() -> "不在预约中".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(a.findViewById(R.id.lin_map_lin_order).isShown());
		assertTrue(a.findViewById(R.id.img_refresh).isShown());
	}

	@Test
	public void restartRestoresReservationWhichIsCancelledWhenTheCountdownEnds() throws Exception {
		// The first screen is built directly, reserves, and is destroyed; the launched one must
		// show the same reservation without a new click.
		ActivityController<NearByActivity> first = Robolectric.buildActivity(NearByActivity.class).setup();
		AMap firstMap = map(first.get());
		awaitCentre(firstMap, null, LAT, LNG);
		Marker bike = marker(firstMap, "1000");
		reserve(first.get(), firstMap, bike, "13900770003");
		first.pause().stop().destroy();

		Activity a = launch();
		AMap map = map(a);
		awaitReservation(a, map, bike);

		// 15 minutes on: the stored end time is reached and the countdown is one tick from zero
		PreferenceUtil.getInstance(a).setLong("timeCount", System.currentTimeMillis() / 1000);
		java.lang.reflect.Field minute = NearByActivity.class.getDeclaredField("minute");
		java.lang.reflect.Field second = NearByActivity.class.getDeclaredField("second");
		minute.setAccessible(true);
		second.setAccessible(true);
		// minute and second are static fields, hence the null target; 0:01 makes the next tick
		// reach zero, and the screen then ends the reservation on the server.
		minute.setInt(null, 0);
		second.setInt(null, 1);
		assertTrue(await(() -> !a.findViewById(R.id.lin_map_lin_order).isShown()));
		assertTrue(await(() -> {
			try {
				// api() throws a checked exception the lambda cannot pass on, so a failed request
				// counts as not yet cancelled.
				return api("Bespeak/QueryBespeakNow", "userId", phone).contains("暂无预约");
			} catch (java.io.IOException e) {
				return false;
			}
		}));
	}

	/** A logged-in user with a real name and balance who has reserved the nearest bike. */
	private Activity reserved(String user) throws Exception {
		Activity a = launch();
		AMap map = map(a);
		awaitCentre(map, null, LAT, LNG);
		Marker bike = marker(map, "1000");
		reserve(a, map, bike, user);
		return a;
	}

	private void reserve(Activity a, AMap map, Marker bike, String user) throws Exception {
		// phone is set before registering, so cleanUp can end the reservation even if a later step
		// fails.
		phone = user;
		register(phone);
		// Stores the name and balance that a login would, so reserving skips the real-name and
		// recharge screens.
		PreferenceUtil.getInstance(a).setString("mFullName", "张三");
		PreferenceUtil.getInstance(a).setString("mBalanceMoney", "10");
		map.performMarkerClick(bike);
		a.findViewById(R.id.tv_nearby_order).performClick();
		awaitReservation(a, map, bike);
	}

	/** The reservation panel: the server's plate, the bike's address, the running countdown and the walking route. */
	private void awaitReservation(Activity a, AMap map, Marker bike) throws Exception {
		assertTrue(await(() -> a.findViewById(R.id.lin_map_lin_order).isShown()));
		String held = api("Bespeak/QueryBespeakNow", "userId", phone);
		// The plate shown must be the one the server holds for the reservation, not the marker's
		// title.
		assertEquals("牌照号：" + new JSONArray(held).getJSONObject(0).getString("equipmentname"), text(a, R.id.tv_nearby_mysbh_order));
		assertEquals(bike.getSnippet(), text(a, R.id.tv_nearby_address_order));
		// Waits until the countdown shows 14:5x, so at least one tick has run below 15 minutes.
		assertTrue(await(() -> text(a, R.id.tv_nearby_order_time).startsWith("预约中     保留时间：14:5")));
		assertTrue(await(() -> map.getPolylines().size() == 1));
		// The refresh button is hidden while a reservation is shown.
		assertFalse(a.findViewById(R.id.img_refresh).isShown());
	}

	private static AMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.map_nearby)).getMap();
	}

	private static void moveTo(AMap map, double lat, double lng) {
		// Always zoom 15, so only the centre changes between moves.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
	}

	/** Waits for a new centre marker titled with the number of bikes the server has around (lat, lng). */
	private static Marker awaitCentre(AMap map, Marker old, double lat, double lng) throws Exception {
		// Counts the bikes by occurrences of "qrcodenum": three occurrences split the answer into
		// four pieces, so n is 3.
		int n = api("GpsInfo/GetGpsInfo", "Longitude", "" + lng, "Latitude", "" + lat).split("qrcodenum").length - 1;
		// Also requires a different marker object from old, so a reload is recognised even when
		// the count is unchanged.
		assertTrue(await(() -> marker(map, "附近单车(" + n + ")") != null && marker(map, "附近单车") != old));
		return marker(map, "附近单车");
	}

	/**
	 * Prefix match: the first marker in map order whose title starts with titleStart; untitled
	 * markers are skipped.
	 */
	private static Marker marker(AMap map, String titleStart) {
		for (Marker m : map.getMarkers()) {
			if (m.getTitle() != null && m.getTitle().startsWith(titleStart)) {
				return m;
			}
		}
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The last screen the activity opened (earlier ones, e.g. adverts, are skipped). */
	private static String startedAfterwards(Activity a) {
		android.content.Intent last = null;
		// Drains every started intent; if none was started, last stays null and the return throws.
		for (android.content.Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
			last = i;
		}
		return last.getComponent().getClassName();
	}

	/** Runs the main looper until no request of the app is in flight and its answers are delivered. */
	private static void settle() {
		// Watches only xUtils HttpUtils threads; await idles the looper meanwhile, and the final
		// idle delivers answers posted at the end.
		assertTrue(await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith("com.lidroid.xutils.HttpUtils"))));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
