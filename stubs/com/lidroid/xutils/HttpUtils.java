// Stand-in for the xUtils HTTP client (com.lidroid.xutils.HttpUtils): runs each request on a background
// thread over HttpURLConnection and delivers the answer to the callback on the main thread. No cache is kept.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	private int timeout = 15000;
	private int soTimeout = 15000;
	private int retryCount = 0;

	public HttpUtils() {
	}

	public HttpUtils(int timeoutMs) {
		timeout = soTimeout = timeoutMs;
	}

	public HttpUtils configTimeout(int timeoutMs) {
		timeout = timeoutMs;
		return this;
	}

	public HttpUtils configSoTimeout(int timeoutMs) {
		soTimeout = timeoutMs;
		return this;
	}

	/** No cache is kept: answers are always fetched. */
	public HttpUtils configCurrentHttpCacheExpiry(long expiryMs) {
		// xUtils' HttpUtils answers a repeated GET from memory until this expiry passes. Here
		// every send goes to the network.
		return this;
	}

	/** Extra attempts after an I/O error (not after an error answer). */
	public HttpUtils configRequestRetryCount(int count) {
		retryCount = count;
		return this;
	}

	public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String body = null;
				HttpException error = null;
				for (int attempt = 0; ; attempt++) {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(encode(url)).openConnection();
						conn.setConnectTimeout(timeout);
						conn.setReadTimeout(soTimeout);
						conn.setRequestMethod(method.name());
						if (params != null) {
							params.applyTo(conn);
						}
						int code = conn.getResponseCode();
						if (code / 100 == 2) {
							body = read(conn.getInputStream());
						} else {
							error = new HttpException(code + " " + conn.getResponseMessage());
						}
						conn.disconnect();
						break;
					} catch (IOException e) {
						if (attempt >= retryCount) {
							error = new HttpException(e);
							break;
						}
					}
				}
				final String result = body;
				final HttpException failure = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							callBack.onSuccess(new ResponseInfo<String>(result));
						} else {
							callBack.onFailure(failure, failure.getMessage());
						}
					}
				});
			}
		}.start();
	}

	/** The URL with its non-ASCII characters (as UTF-8) and spaces percent-encoded, as an HTTP client sends it. */
	private static String encode(String url) throws IOException {
		StringBuilder out = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			out.append(b < 0 || b == ' ' ? String.format("%%%02X", b & 0xff) : String.valueOf((char) b));
		}
		return out.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
