// Stand-in for the AMap map controller: no rendering; keeps markers, polylines, polygons, the camera and the
// listeners so the app's code runs. A camera move calls onCameraChange at once and posts onCameraChangeFinish
// on the main thread. With my-location on, the device position (system properties device.latitude /
// device.longitude, default 40.8600 / 121.0700) is posted to OnMyLocationChangeListener and the camera moves there.
// For tests: getMarkers(), getPolylines(), getPolygons(), getCameraPosition(), performMapClick, performMarkerClick.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	private final View view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<PolygonOptions> polygons = new ArrayList<PolygonOptions>();
	// AMap's own default view: Beijing, zoom 10, until the first location or camera move.
	private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
	private boolean locatePending;
	public boolean myLocationEnabled;
	public MyLocationStyle myLocationStyle;
	public OnMarkerClickListener markerClickListener;
	public OnInfoWindowClickListener infoWindowClickListener;
	public InfoWindowAdapter infoWindowAdapter;
	public OnMapClickListener mapClickListener;
	public OnMyLocationChangeListener myLocationChangeListener;
	public OnCameraChangeListener cameraChangeListener;
	public OnMapLoadedListener mapLoadedListener;

	AMap(View view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public List<PolygonOptions> getPolygons() {
		return polygons;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(this, options.points);
		polylines.add(line);
		return line;
	}

	/**
	 * Returns nothing and keeps only the options, whereas AMap's addPolygon returns a Polygon.
	 */
	public void addPolygon(PolygonOptions options) {
		polygons.add(options);
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		polygons.clear();
	}

	// The my-location dot is not a marker here, so keeping it changes nothing.
	public void clear(boolean isKeepMyLocationOverlay) {
		clear();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position != null ? update.position : fit(update.bounds, update.padding);
		final CameraPosition position = camera;
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(position);
		}
		handler.post(new Runnable() {
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChangeFinish(position);
				}
			}
		});
	}

	/**
	 * Jumps at once, with the same callbacks as moveCamera; AMap animates the move over time.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	// Centre of the bounds, at the zoom that fits them into the view (Projection's linear scale).
	private CameraPosition fit(LatLngBounds b, int padding) {
		double w = Math.max(1, view.getWidth() - 2 * padding), h = Math.max(1, view.getHeight() - 2 * padding);
		double degPerPx = Math.max((b.northeast.longitude - b.southwest.longitude) / w,
				(b.northeast.latitude - b.southwest.latitude) / h);
		float zoom = degPerPx > 0 ? (float) Math.min(20, Math.log(360 / 256.0 / degPerPx) / Math.log(2)) : camera.zoom;
		return new CameraPosition(new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
				(b.southwest.longitude + b.northeast.longitude) / 2), zoom, 0, 0);
	}

	// Turning it on locates once (posted).
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled && !myLocationEnabled) {
			locate();
		}
		myLocationEnabled = enabled;
	}

	// Setting a style while my-location is on locates again (the app uses type 1: locate once and centre).
	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
		if (myLocationEnabled) {
			locate();
		}
	}

	private void locate() {
		if (locatePending) {
			return;
		}
		locatePending = true;
		handler.post(new Runnable() {
			public void run() {
				locatePending = false;
				Location location = AMapLocation.device();
				if (myLocationChangeListener != null) {
					myLocationChangeListener.onMyLocationChange(location);
				}
				moveCamera(new CameraUpdate(new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()),
						camera.zoom, camera.tilt, camera.bearing), null, 0));
			}
		});
	}

	void loaded() {
		handler.post(new Runnable() {
			public void run() {
				if (mapLoadedListener != null) {
					mapLoadedListener.onMapLoaded();
				}
			}
		});
	}

	void destroy() {
		handler.removeCallbacksAndMessages(null);
	}

	// A tap on the map.
	public void performMapClick(LatLng latLng) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(latLng);
		}
	}

	// A tap on a marker; when the listener does not consume it, the marker's info window is shown.
	public boolean performMarkerClick(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return true;
		}
		marker.showInfoWindow();
		return false;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
	}
}
