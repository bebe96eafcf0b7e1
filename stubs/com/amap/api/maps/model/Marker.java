// Stand-in for an AMap marker: no drawing; keeps its state. A marker placed by pixels stays at that screen
// point, so its position follows the camera. showInfoWindow builds the view through the map's InfoWindowAdapter.
package com.amap.api.maps.model;

import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.animation.Animation;

public class Marker {
	private final AMap map;
	public LatLng position;
	public Point pixels;
	public String title, snippet;
	public BitmapDescriptor icon;
	public float zIndex;
	public boolean infoWindowShown, animationStarted;
	public View infoWindow;
	public Animation animation;

	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return pixels != null ? map.getProjection().fromScreenLocation(pixels) : position;
	}

	public void setPositionByPixels(int x, int y) {
		pixels = new Point(x, y);
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		AMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
		// With no adapter set, no view is built and infoWindow stays null, where AMap then shows
		// its own default window with the title and snippet.
		if (adapter != null) {
			infoWindow = adapter.getInfoWindow(this);
			if (infoWindow == null) {
				infoWindow = adapter.getInfoContents(this);
			}
		}
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;
	}

	// Nothing moves on screen; the app's jump ends where it starts.
	public void startAnimation() {
		animationStarted = true;
	}

	public void remove() {
		map.getMarkers().remove(this);
	}

	public void destroy() {
		remove();
	}
}
