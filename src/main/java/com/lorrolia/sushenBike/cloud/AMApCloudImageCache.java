/*
 * Keeps downloaded bitmaps for Volley's ImageLoader in a least-recently-used cache keyed by URL,
 * limited to about 5 MB of bitmap data.
 */
package com.lorrolia.sushenBike.cloud;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class AMApCloudImageCache implements ImageLoader.ImageCache {
	// 5 * 1024 KB: each bitmap counts its size in KB.
	final LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(
			5 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	@Override
	public Bitmap getBitmap(String url) {
		return url == null || url.equals("") ? null : mImageCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		// The first bitmap stored under a URL is kept, and null input is ignored.
		if (url == null || bitmap == null || getBitmap(url) != null)
			return;
		mImageCache.put(url, bitmap);
	}

}
