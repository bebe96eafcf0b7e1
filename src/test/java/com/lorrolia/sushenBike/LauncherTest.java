/*
 * Starts the app from its manifest launcher intent and checks the result: the map screen opens, a
 * centre marker titled with the nearby-bike count appears once the server's bikes are drawn, and
 * the scan button is shown. It then prints the screen's visible texts and every marker's title and
 * position to stdout, without asserting anything about them.
 */
package com.lorrolia.sushenBike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.lorrolia.sushenBike.activity.NearByActivity;

import org.junit.Test;

/** The app's start: the launcher entry opens the map screen. The README's start command runs this test. */
public class LauncherTest extends AppTest {

	@Test
	public void launcherOpensMapScreenWithNearbyBikes() throws Exception {
		Activity activity = launch();
		assertEquals(NearByActivity.class, activity.getClass());
		final AMap map = ((MapView) activity.findViewById(R.id.map_nearby)).getMap();
		// centreTitle is read twice per poll; await repeats until the bike answer has been drawn
		// as the centre marker.
		assertTrue(await(() -> centreTitle(map) != null && centreTitle(map).startsWith("附近单车(")));
		assertTrue(activity.findViewById(R.id.img_scan_twoceode).isShown());

		// Printed only: a readable dump of the first screen, with nothing asserted on it.
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		System.out.print(shownTexts(activity.getWindow().getDecorView()));
		for (Marker marker : map.getMarkers()) {
			System.out.println("marker " + marker.getTitle() + " at " + marker.getPosition().latitude + ","
					+ marker.getPosition().longitude);
		}
	}

	/**
	 * Returns the first marker whose title starts with the nearby-bike label, skipping untitled
	 * markers, or null if none exists yet.
	 */
	private static String centreTitle(AMap map) {
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle() != null && marker.getTitle().startsWith("附近单车")) {
				return marker.getTitle();
			}
		}
		return null;
	}
}
