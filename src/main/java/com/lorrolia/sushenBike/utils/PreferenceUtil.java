/*
 * Wraps the app's private "sushenBike" preferences file as a process-wide singleton. It offers
 * typed getters and setters, named keys for user data, and a parser for stored fence polygons.
 * Getters return the caller's default when a key is missing. Setters use apply, so later reads in
 * this process see the new value at once, while the disk write happens asynchronously.
 */
package com.lorrolia.sushenBike.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.amap.api.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class PreferenceUtil {
	private static PreferenceUtil instance;
	/**
	 * Application context, kept so no activity is held and so getInstance can compare contexts.
	 */
	private final Context app;
	private final SharedPreferences sp;

	private PreferenceUtil(Context app) {
		this.app = app;
		sp = app.getSharedPreferences("sushenBike", Context.MODE_PRIVATE);
	}

	public static synchronized PreferenceUtil getInstance(Context context) {
		// The instance is rebuilt only when the application context differs from the cached one,
		// so any activity of the same app gets the same instance. synchronized keeps concurrent
		// first calls from creating two instances.
		if (instance == null || instance.app != context.getApplicationContext()) {
			instance = new PreferenceUtil(context.getApplicationContext());
		}
		return instance;
	}

	public String getString(String key, String def) {
		return sp.getString(key, def);
	}

	public void setString(String key, String value) {
		sp.edit().putString(key, value).apply();
	}

	public int getInt(String key, int def) {
		return sp.getInt(key, def);
	}

	public void setInt(String key, int value) {
		sp.edit().putInt(key, value).apply();
	}

	public long getLong(String key, long def) {
		return sp.getLong(key, def);
	}

	public void setLong(String key, long value) {
		sp.edit().putLong(key, value).apply();
	}

	public boolean getBoolean(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	public void setBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).apply();
	}

	public String getUserTel(String def) {
		return getString("userTel", def);
	}

	public void setUserTel(String tel) {
		setString("userTel", tel);
	}

	public void setUserCARID(String carId) {
		setString("userCARID", carId);
	}

	/** 电子围栏：键 "fenceList" 下的 [[[lat,lng],...],...]，没有时为空 */
	public List<List<LatLng>> loadFenceList(Context context) {
		List<List<LatLng>> fences = new ArrayList<List<LatLng>>();
		try {
			JSONArray all = new JSONArray(getString("fenceList", "[]"));
			for (int i = 0; i < all.length(); i++) {
				JSONArray points = all.getJSONArray(i);
				List<LatLng> fence = new ArrayList<LatLng>();
				for (int j = 0; j < points.length(); j++) {
					// Each point is [lat, lng] in that order; [[[30.1,120.2],[30.2,120.3]]] gives
					// one fence starting at LatLng(30.1, 120.2).
					fence.add(new LatLng(points.getJSONArray(j).getDouble(0), points.getJSONArray(j).getDouble(1)));
				}
				fences.add(fence);
			}
		} catch (JSONException e) {
			// Any malformed entry discards all fences, so callers get either the full list or an
			// empty one, never a partial list.
			fences.clear();
		}
		return fences;
	}
}
