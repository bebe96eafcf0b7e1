/*
 * Base of all Robolectric tests. When the class loads, a static block starts one StubServer on a
 * free port for the whole JVM and points the app's base URLs at it through system properties. It
 * offers helpers for starting screens and for waiting: await idles the main looper until a
 * condition holds, and awaitAnswers watches the xUtils worker threads. It also provides a text
 * dump of a view tree, a direct signed client api(), and register(). The @After hook drains
 * pending answers so one test's callbacks never fire in the next.
 */
package com.lorrolia.sushenBike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lorrolia.sushenBike.utils.AppComm;
import com.lorrolia.sushenBike.utils.MyMD5;
import com.lorrolia.sushenBike.utils.PreferenceUtil;

import stubserver.StubServer;

/** Base of the app's tests: one stand-in server for the whole run, the app's URLs pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Shared by every test class, so state set on it, such as a clock offset or a membership,
	 * lasts until a test resets it.
	 */
	protected static final StubServer server;

	static {
		try {
			// Port 0 lets the system choose a free port; if binding fails, class loading aborts
			// with IllegalStateException.
			server = StubServer.start(0);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		String base = "http://127.0.0.1:" + server.port() + "/";
		System.setProperty("sushenBike.url.comm", base + "api/");
		System.setProperty("sushenBike.url.checkrealname", base + "checkrealname");
	}

	/** The manifest's launcher activity, started from its launcher intent. */
	protected static Activity launch() throws ClassNotFoundException {
		// Follows whichever activity the manifest declares as launcher; with none declared, intent
		// is null and the next line throws.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lorrolia.sushenBike");
		// The intent only carries a class name, so the class is loaded reflectively and checked to
		// be an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper until the condition holds; false after 10 s. */
	protected static boolean await(BooleanSupplier condition) {
		// The deadline is wall-clock time, not looper time, because server answers arrive on real
		// threads that idling alone would not wait for.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// The pause lets background request threads progress between idles; an interrupt
				// ends the wait as a failure.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The answers to a test's requests reach its screens before the next test starts. */
	@After
	public void deliverAnswers() throws InterruptedException {
		// Repeats because delivering one answer can start another request; it stops once the
		// looper is still idle after the wait.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			awaitAnswers();
		} while (!shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Waits, without running the main looper, until no request of the app is in flight (its answer is posted). */
	protected static void awaitAnswers() throws InterruptedException {
		// A request counts as in flight while any thread whose class is in the com.lidroid.xutils
		// package exists; after 10 s it gives up silently.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().startsWith("com.lidroid.xutils.")); ) {
			Thread.sleep(10);
		}
	}

	/** The texts a view tree shows, one per line. */
	protected static String shownTexts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Hidden views and their whole subtrees are skipped.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out, so each output line is a non-empty visible text in tree order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** A plain GET to the server (path under api/) with the fields as query; signed over them (sign, ts, uid). */
	protected static String api(String path, String... kv) throws java.io.IOException {
		// TreeMap sorts the keys, so the signed string is in key order whatever the argument
		// order; a repeated key keeps its last value.
		java.util.TreeMap<String, String> signed = new java.util.TreeMap<String, String>();
		StringBuilder query = new StringBuilder(), all = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			signed.put(kv[i], kv[i + 1]);
			// Query values are URL-encoded but the signed string uses raw values: "a&b+1" is sent
			// as a%26b%2B1 and signed as a&b+1.
			query.append(i == 0 ? "?" : "&").append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		// The timestamp is in seconds; the same ts and uid go into both the signature and the
		// headers.
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		signed.put("ts", ts);
		signed.put("uid", "110");
		for (java.util.Map.Entry<String, String> e : signed.entrySet()) {
			all.append(all.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(
				"http://127.0.0.1:" + server.port() + "/api/" + path + query).openConnection();
		// Signs the MD5 of the sorted pairs plus AppComm.Key: api("x", "b", "2", "a", "1") signs
		// "a=1&b=2&ts=<ts>&uid=110" followed by the key.
		conn.setRequestProperty("sign", MyMD5.md5(all + AppComm.Key));
		conn.setRequestProperty("ts", ts);
		conn.setRequestProperty("uid", "110");
		// getInputStream throws IOException on an error status, so callers see server failures as
		// exceptions.
		try (java.io.InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Registers the phone through the server (SMS code + accounts/CheckVerifyCode) and logs the device in as it. */
	protected static void register(String phone) throws java.io.IOException {
		// The code is read back from the server, and the phone is stored so the screens treat the
		// device as logged in with password "123456".
		api("sms/SendSmsMsg", "smssenduser", phone, "smstype", AppComm.Type1);
		api("accounts/CheckVerifyCode", "MobileTel", phone, "passWord", "123456", "Verifycode", server.smsCode(phone, AppComm.Type1));
		PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setUserTel(phone);
	}
}
