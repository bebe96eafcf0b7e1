// Stand-in for the app's server and the real-name check service: a plain JDK HTTP server, state in memory.
// The app's paths are answered under /api/ (HttpURL.URL_COMM = http://127.0.0.1:PORT/api/), the real-name
// check under /checkrealname (HttpURL.URL_CHECKREALNAME), and generated PNG images under /img/.
// The signing key, bikes, adverts, app version, month cards, fee rule and deposit come from seed.json:
// the file named by the system property stubserver.seed, else stubs/stubserver/seed.json under the working
// directory, else seed.json next to this class on the class path.
// Start: java -cp <classes>:<android-all jar> stubserver.StubServer PORT
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
	/** The app counts a reservation down from 15 minutes (NearByActivity.myCountdown). */
	private static final long RESERVE_MS = 15 * 60 * 1000L;
	/** Signed paths and the request fields each one signs, besides ts and uid (read from the callers). */
	private static final Map<String, String[]> SIGNED = new HashMap<String, String[]>();
	static {
		SIGNED.put("sms/SendSmsMsg", new String[] { "smssenduser", "smstype" });
		SIGNED.put("accounts/GetUserInfo", new String[] { "userid" });
		SIGNED.put("accounts/CheckRealName", new String[] { "username", "fullname", "cardnumber" });
		SIGNED.put("accounts/GetRulesDeposit", new String[0]);
		SIGNED.put("accounts/GetFreightBasis", new String[0]);
		SIGNED.put("locks/Onlock", new String[] { "userid", "deviceno" });
		SIGNED.put("locks/CheckLockStatus", new String[] { "userid", "deviceno", "lockType" });
		SIGNED.put("ridingrecord/QueryRidingInfoNow", new String[] { "userid" });
		SIGNED.put("ridingrecord/QueryRidingInfo", new String[] { "querytype", "userid", "rows", "page" });
	}

	static class Bike {
		String qr, dev, plate, address, code; // code: the 4-digit code of a mechanical lock, else null
		double lng, lat;
		User rider; // the lock is open while someone rides the bike
	}

	static class User {
		String phone, password, fullName = "", cardNumber = "", payId, jpushId, fence, membership = "非会员";
		double balance, deposit;
		int integral, credit = 100;
		Ride ride; // the ride in progress
		Bespeak bespeak; // the last reservation
		List<Ride> rides = new ArrayList<Ride>(); // newest first
		List<JSONObject> coupons = new ArrayList<JSONObject>(); // newest first: endtime, account, coupontype
		List<Report> reports = new ArrayList<Report>(); // newest first
	}

	static class Ride {
		Bike bike;
		long start, end;
		double fee;
		String endpoint;
		boolean read; // the finished ride's record was read (QueryRidingInfo): the endpoint shows only from then on
	}

	static class Bespeak {
		int seq, state = 1; // 1 reserved, 2 taken up by a ride, 3 cancelled
		Bike bike;
		long time;
	}

	static class Report {
		String device, title, content, photo; // photo: the uploaded bytes as ISO-8859-1 text
		String isdeal = "0", reason = "";
		long time;
	}

	private final HttpServer http;
	private final JSONObject seed;
	private final String key;
	private final List<Bike> bikes = new ArrayList<Bike>();
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, String> codes = new HashMap<String, String>(); // phone/type -> last SMS code
	private final List<String> usedCards = new ArrayList<String>();
	private final Random random = new Random();
	private int seq;
	private long clockOffset; // ms the server's clock runs ahead of the phone's

	public static void main(String[] args) throws IOException {
		StubServer server = start(Integer.parseInt(args[0]));
		System.out.println("[stubserver] http://127.0.0.1:" + server.port() + "/api/ and /checkrealname");
	}

	/** Starts the server on the port (0: any free port). */
	public static StubServer start(int port) throws IOException {
		try {
			return new StubServer(port);
		} catch (JSONException e) {
			throw new IOException("bad seed.json: " + e.getMessage(), e);
		}
	}

	private StubServer(int port) throws IOException, JSONException {
		seed = loadSeed();
		key = seed.getString("key");
		JSONArray list = seed.getJSONArray("bikes");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Bike b = new Bike();
			b.qr = o.getString("qrcodenum");
			b.dev = o.getString("deviceno");
			b.plate = o.getString("plate");
			b.address = o.getString("address");
			b.lng = o.getDouble("lng");
			b.lat = o.getDouble("lat");
			b.code = o.optBoolean("mechanical") ? o.getString("code") : null;
			bikes.add(b);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.start();
	}

	private static JSONObject loadSeed() throws IOException, JSONException {
		File file = new File(System.getProperty("stubserver.seed", "stubs/stubserver/seed.json"));
		InputStream in = file.isFile() ? new FileInputStream(file) : StubServer.class.getResourceAsStream("seed.json");
		if (in == null) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		try (InputStream seedIn = in) {
			return new JSONObject(new String(seedIn.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	// ---- what tests use ----

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The last SMS code sent to the phone for the type ("1" register, "2" reset password), or null. */
	public synchronized String smsCode(String phone, String type) {
		return codes.get(phone + "/" + type);
	}

	public synchronized double balance(String phone) {
		return user(phone).balance;
	}

	public synchronized double deposit(String phone) {
		return user(phone).deposit;
	}

	public synchronized void setBalance(String phone, double amount) {
		user(phone).balance = amount;
	}

	public synchronized void setDeposit(String phone, double amount) {
		user(phone).deposit = amount;
		user(phone).payId = null;
	}

	/** Sets the server's clock ms ahead of the phone's (a phone with a wrong clock). */
	public synchronized void setClockOffset(long ms) {
		clockOffset = ms;
	}

	/** The JPush id the user's phone posted at login, or null. */
	public synchronized String jpushId(String phone) {
		return user(phone).jpushId;
	}

	/** What the user's phone last sent to EleFence/CheckEleFence: "checkinfo equipmentname isstart", or null. */
	public synchronized String fence(String phone) {
		return user(phone).fence;
	}

	/** Test hook: nothing reviews reports; sets the state (isdeal) and reason of the user's report (0 = newest). */
	public synchronized void setReportState(String phone, int index, String isdeal, String reason) {
		user(phone).reports.get(index).isdeal = isdeal;
		user(phone).reports.get(index).reason = reason;
	}

	/** Test hook: sets a seed value read per request (appVersion, adverts, fee, deposit, monthCards); the old value. */
	public synchronized Object setSeed(String name, Object value) throws JSONException {
		Object old = seed.opt(name);
		seed.put(name, value);
		return old;
	}

	/** Test hook: memberships are bought through payments, which are not rebuilt; sets 年卡/半年卡/非会员. */
	public synchronized void setMembership(String phone, String name) {
		user(phone).membership = name;
	}

	/** Whether the lock of the bike (by qrcodenum, deviceno or plate) is open. */
	public synchronized boolean lockOpen(String bikeId) {
		return bike(bikeId).rider != null;
	}

	private User user(String phone) {
		User u = users.get(phone);
		if (u == null) {
			throw new IllegalArgumentException("no user " + phone);
		}
		return u;
	}

	// ---- HTTP ----

	private synchronized void serve(HttpExchange ex) throws IOException {
		Object answer;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			if (path.startsWith("/api/")) {
				answer = api(path.substring(5), p, ex.getRequestHeaders());
			} else if (path.equals("/checkrealname")) {
				// an identity service: "1" when the id number has 18 characters
				String idcard = p.containsKey("idcard") ? p.get("idcard") : "";
				answer = obj("code", 10000, "data", obj("result", idcard.length() == 18 ? "1" : "2"));
			} else if (path.startsWith("/img/")) {
				// Each image path is answered with a generated one-colour square, not with a
				// stored picture. Its colour comes from the path's hash, so the same path always
				// gives the same colour.
				answer = png(path.hashCode());
			} else {
				answer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer = e;
		}
		String text = String.valueOf(answer == null ? "not found" : answer);
		if (answer instanceof JSONObject || answer instanceof JSONArray) {
			text = text.replace("\\/", "/"); // org.json writes / as \/; the app checks some answers for backslashes
		}
		byte[] body = answer instanceof byte[] ? (byte[]) answer : text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type",
				answer instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(answer == null ? 404 : answer instanceof Exception ? 500 : 200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Query fields, then body fields (JSON object, form or multipart) over them. */
	private static Map<String, String> params(HttpExchange ex) throws IOException, JSONException {
		Map<String, String> p = new HashMap<String, String>();
		form(p, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String text = new String(body, StandardCharsets.ISO_8859_1);
		if (type.startsWith("multipart/")) {
			for (String part : text.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
				if (name.find()) {
					String value = part.substring(head + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
					// files stay as ISO-8859-1 text (byte for byte); text fields are UTF-8
					p.put(name.group(1), part.substring(0, head).contains("filename=") ? value : utf8(value));
				}
			}
		} else if (text.trim().startsWith("{")) {
			JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String k = keys.next();
				p.put(k, String.valueOf(json.get(k)));
			}
		} else {
			form(p, text);
		}
		return p;
	}

	/** k=v&k=v, percent-encoded UTF-8 (the JDK server hands the request line over as ISO-8859-1). */
	private static void form(Map<String, String> p, String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			p.put(decode(i < 0 ? kv : kv.substring(0, i)), decode(i < 0 ? "" : kv.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		s = utf8(s);
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s; // a bare % in an unencoded value
		}
	}

	private static String utf8(String latin1) {
		return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/**
	 * Null when the headers sign, ts, uid fit: MD5 of the fields and ts, uid sorted by name, k=v joined with &,
	 * then the key. Else the refusal in the escaped form the app unwraps (a JSON string holding {"Message":..}).
	 */
	private String refused(Map<String, String> p, Headers h, String[] fields) throws Exception {
		String ts = h.getFirst("ts"), uid = h.getFirst("uid");
		long seconds;
		try {
			seconds = Long.parseLong(ts);
		} catch (NumberFormatException e) {
			seconds = 0;
		}
		String message = null;
		if (Math.abs((System.currentTimeMillis() + clockOffset) / 1000 - seconds) > 300) {
			message = "请求时间无效，";
		} else {
			TreeMap<String, String> signed = new TreeMap<String, String>();
			for (String f : fields) {
				signed.put(f, p.containsKey(f) ? p.get(f) : "");
			}
			signed.put("ts", ts);
			signed.put("uid", uid == null ? "" : uid);
			StringBuilder s = new StringBuilder();
			for (Map.Entry<String, String> e : signed.entrySet()) {
				s.append(s.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			}
			byte[] md5 = MessageDigest.getInstance("MD5").digest((s + key).getBytes(StandardCharsets.UTF_8));
			if (!String.format("%032x", new BigInteger(1, md5)).equals(h.getFirst("sign"))) {
				message = "签名错误，";
			}
		}
		return message == null ? null : "\"" + msg(message).toString().replace("\"", "\\\"") + "\"";
	}

	// ---- the app's paths ----

	private Object api(String path, Map<String, String> p, Headers h) throws Exception {
		if (SIGNED.containsKey(path)) {
			String refusal = refused(p, h, SIGNED.get(path));
			if (refusal != null) {
				return refusal;
			}
		}
		long now = System.currentTimeMillis();
		String host = "http://" + h.getFirst("Host");
		User u;
		Bike b;
		switch (path) {
		case "sms/SendSmsMsg": {
			String phone = p.get("smssenduser"), type = p.get("smstype");
			if (phone == null || !phone.matches("1\\d{10}")) {
				return msg("手机号码不正确");
			} else if ("1".equals(type) && users.containsKey(phone)) {
				return msg("该手机号已注册");
			} else if ("2".equals(type) && !users.containsKey(phone)) {
				return msg("该手机号未注册");
			}
			String code = String.valueOf(100000 + random.nextInt(900000));
			codes.put(phone + "/" + type, code);
			// No text message is sent. The code is only printed to standard output and kept in
			// codes, where smsCode hands it to tests; the real service would deliver it to the
			// phone by SMS.
			System.out.println("[stubserver] SMS to " + phone + " type " + type + ": " + code);
			return msg("发送成功");
		}
		case "accounts/CheckVerifyCode": {
			String phone = p.get("MobileTel"), password = p.get("passWord");
			if (users.containsKey(phone)) {
				return msg("该手机号已注册");
			} else if (phone == null || !codeFits(phone, "1", p.get("Verifycode"))) {
				return msg("验证码错误");
			} else if (password == null || password.isEmpty()) {
				return msg("密码不能为空");
			}
			u = new User();
			u.phone = phone;
			u.password = password;
			users.put(phone, u);
			return msg("注册成功");
		}
		case "accounts/ResetPassword":
			u = users.get(p.get("userId"));
			if (u == null) {
				return msg("该手机号未注册");
			} else if (!codeFits(u.phone, "2", p.get("Verifycode"))) {
				return msg("验证码错误");
			}
			u.password = p.get("passWord");
			return msg("密码修改成功");
		case "accounts/LoginUser":
			u = users.get(p.get("UserName"));
			if (u == null || !u.password.equals(p.get("Password"))) {
				return msg("手机号或密码错误");
			}
			return obj("UserId", u.phone);
		case "accounts/GetUserInfo":
			u = users.get(p.get("userid"));
			if (u == null) {
				return msg("用户不存在");
			}
			// a deposit set to NaN (setDeposit): the record comes without its Deposit field
			return obj("Balance", u.balance, "Integral", u.integral, "Deposit", Double.isNaN(u.deposit) ? null : u.deposit,
					"CardNumber", u.cardNumber, "FullName", u.fullName, "CreditScore", u.credit);
		case "accounts/CheckRealName":
			u = users.get(p.get("username"));
			if (u == null) {
				return msg("用户不存在");
			}
			u.fullName = p.get("fullname");
			u.cardNumber = p.get("cardnumber");
			return msg("实名认证成功");
		case "accounts/CheckMemberShip":
			// memberships are bought through payments, which are not rebuilt: nobody is a member but by setMembership
			return obj("Message", users.containsKey(p.get("userName")) ? users.get(p.get("userName")).membership : "用户不存在", "RemainingDays", "0");
		case "accounts/GetRulesDeposit": {
			int deposit = seed.getInt("deposit");
			return obj("Code", deposit, "Message", "押金" + deposit + "元");
		}
		case "accounts/GetFreightBasis": {
			JSONObject fee = seed.getJSONObject("fee");
			return obj("Code", num(fee.getDouble("price")),
					"Message", "每" + fee.getInt("minutes") + "分钟" + num(fee.getDouble("price")) + "元");
		}
		case "Coupon/GetCouponInfo":
			u = users.get(p.get("UserId"));
			return page(u == null ? new ArrayList<JSONObject>() : u.coupons, p.get("Row"), p.get("Page"), "暂无优惠券");
		case "Coupon/ReceiveMonthCard": {
			u = users.get(p.get("username"));
			String card = p.get("monthCardNumber");
			JSONObject cards = seed.getJSONObject("monthCards");
			if (u == null) {
				return obj("Code", "0030", "Message", "用户不存在");
			} else if (!contains(cards.getJSONArray("numbers"), card)) {
				return obj("Code", "0030", "Message", "无效的月卡券码");
			} else if (usedCards.contains(card)) {
				return obj("Code", "0031", "Message", "该月卡券码已被领取");
			}
			usedCards.add(card);
			u.coupons.add(0, obj("endtime", plain(now + cards.getInt("days") * 86400000L),
					"account", cards.getString("account"), "coupontype", cards.getString("coupontype")));
			return obj("Code", "0037", "Message", "领取成功");
		}
		case "Refund/RetreatDeposit":
			u = users.get(p.get("UserId"));
			if (u == null || u.deposit <= 0) {
				return obj("Success", false, "Code", "", "Message", "没有可退的押金");
			}
			if (u.payId == null) {
				u.payId = "PAY" + (++seq);
			}
			return obj("Success", true, "Code", u.payId, "Message", "可以退押金");
		case "Refund/RefundDeposit":
			u = users.get(p.get("UserId"));
			if (u == null || u.deposit <= 0 || u.payId == null || !u.payId.equals(p.get("PayId"))) {
				return msg("退款失败");
			}
			// Only the stored deposit is zeroed and the pay id dropped; no money goes back through
			// any payment channel.
			u.deposit = 0;
			u.payId = null;
			return msg("退款成功");
		case "OutstandingFee/GetOutstandingFee": {
			// the user's fault reports (UploadFile/SubmitUserFeedback); nobody reviews them: isdeal stays 0 but by setReportState
			u = users.get(p.get("userid"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Report r : u == null ? new ArrayList<Report>() : u.reports) {
				rows.add(obj("isdeal", r.isdeal, "qrcodenum", r.device, "createtime", plain(r.time), "reason", r.reason));
			}
			return page(rows, p.get("rows"), p.get("page"), "暂无记录");
		}
		case "GpsInfo/GetGpsInfo": {
			double lng = number(p.get("Longitude")), lat = number(p.get("Latitude"));
			JSONArray near = new JSONArray();
			for (Bike bike : bikes) {
				if (bike.rider == null && reserver(bike) == null && metres(lat, lng, bike.lat, bike.lng) <= 2000) {
					near.put(obj("qrcodenum", bike.qr, "longitude", bike.lng, "latitude", bike.lat, "gpsaddress", bike.address));
				}
			}
			return near.length() > 0 ? near : msg("附近暂无单车");
		}
		case "locks/IsMechanicalLock":
			b = bike(p.get("deviceno"));
			return String.valueOf(b != null && b.code != null);
		case "locks/Onlock": {
			u = users.get(p.get("userid"));
			b = bike(p.get("deviceno"));
			User reserver = b == null ? null : reserver(b);
			if (u == null) {
				return obj("Success", false, "Code", "0030", "Message", "用户不存在");
			} else if (b == null) {
				return obj("Success", false, "Code", "0030", "Message", "未找到该车辆");
			} else if (u.ride != null) {
				return obj("Success", false, "Code", "0031", "Message", "您有未结束的骑行");
			} else if (b.rider != null || reserver != null && reserver != u) {
				return obj("Success", false, "Code", "0031", "Message", "该车正在使用或已被预约");
			} else if (u.balance < 1) {
				return obj("Success", false, "Code", "BalanceF", "Message", "余额不足，请充值");
			}
			if (active(u.bespeak)) {
				u.bespeak.state = 2;
			}
			Ride ride = new Ride();
			ride.bike = b;
			ride.start = now;
			u.ride = ride;
			u.rides.add(0, ride);
			// No lock is driven. The lock counts as open exactly while b.rider is set, so
			// CheckLockStatus reports it opened at once and closed as soon as TerminateRiding has
			// run, without waiting for any device.
			b.rider = u;
			return b.code != null ? obj("Success", true, "Code", "JX", "Message", b.code)
					: obj("Success", true, "Code", "0037", "Message", "开锁成功");
		}
		case "locks/CheckLockStatus":
			u = users.get(p.get("userid"));
			b = bike(p.get("deviceno"));
			if (b == null) {
				return obj("Code", "0030", "Message", "未找到该车辆");
			} else if ("201".equals(p.get("lockType"))) {
				return u != null && b.rider == u ? obj("Code", "0037", "Message", "开锁成功")
						: obj("Code", "0031", "Message", "锁未打开");
			}
			return b.rider == null ? obj("Code", "0037", "Message", "关锁成功") : obj("Code", "0031", "Message", "锁未关闭");
		case "locks/TerminateRiding": {
			u = users.get(p.get("userid"));
			b = bike(p.get("deviceno"));
			if (u == null || u.ride == null || u.ride.bike != b) {
				return msg("没有进行中的骑行");
			}
			JSONObject fee = seed.getJSONObject("fee");
			Ride ride = u.ride;
			long minutes = Math.max(1, (now - ride.start + 59999) / 60000);
			ride.end = now;
			ride.fee = Math.ceil(minutes / fee.getDouble("minutes")) * fee.getDouble("price");
			double lng = number(p.get("Lon")), lat = number(p.get("Lat"));
			if (lng != 0 || lat != 0) {
				b.lng = lng;
				b.lat = lat;
			}
			ride.endpoint = b.lng + "," + b.lat;
			u.balance -= ride.fee;
			u.integral++;
			u.ride = null;
			b.rider = null;
			return msg("还车成功，骑行" + minutes + "分钟，费用" + num(ride.fee) + "元");
		}
		case "locks/Sound":
			u = users.get(p.get("userid"));
			b = bike(p.get("deviceNo"));
			// No bell rings on any bike; the answer only says whether the caller holds the bike's
			// active reservation.
			return msg(u != null && b != null && reserver(b) == u ? "响铃成功" : "该车不在您的预约中");
		case "ridingrecord/QueryRidingInfoNow":
			u = users.get(p.get("userid"));
			return new JSONArray().put(u == null || u.ride == null ? obj("status", "0")
					: obj("status", "1", "startpointtime", iso(u.ride.start), "equipmentname", u.ride.bike.plate));
		case "ridingrecord/QueryRidingInfo": {
			u = users.get(p.get("userid"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Ride r : u == null ? new ArrayList<Ride>() : u.rides) {
				rows.add(obj("startpointtime", iso(r.start), "endpointtime", r.end == 0 ? JSONObject.NULL : iso(r.end),
						"endpoint", r.endpoint == null || !r.read ? JSONObject.NULL : r.endpoint, "payamount", num(r.fee),
						"equipmentname", r.bike.plate, "deviceno", r.bike.dev));
				r.read = r.end != 0;
			}
			return page(rows, p.get("rows"), p.get("page"), "暂无骑行记录");
		}
		case "Bespeak/InsertBespeak":
			u = users.get(p.get("UserId"));
			b = bike(p.get("EquipmentName"));
			if (u == null) {
				return msg("用户不存在");
			} else if (b == null) {
				return msg("未找到该车辆");
			} else if (u.ride != null) {
				return msg("骑行中不能预约");
			} else if (active(u.bespeak)) {
				return msg("您已有预约");
			} else if (b.rider != null || reserver(b) != null) {
				return msg("该车正在使用或已被预约");
			}
			u.bespeak = new Bespeak();
			u.bespeak.seq = ++seq;
			u.bespeak.bike = b;
			u.bespeak.time = now;
			return obj("UserId", u.phone, "EquipmentName", b.plate, "GpsAddress", b.address, "SeqNo", String.valueOf(seq),
					"Longitude", b.lng, "Latitude", b.lat, "DeviceNo", b.dev);
		case "Bespeak/UpdateBespeak":
			for (User one : users.values()) {
				if (active(one.bespeak) && String.valueOf(one.bespeak.seq).equals(p.get("SeqNo"))) {
					one.bespeak.state = (int) number(p.get("State"));
					return msg("取消预约成功");
				}
			}
			return msg("不在预约中");
		case "Bespeak/QueryBespeakNow":
			u = users.get(p.get("userId"));
			if (u == null || !active(u.bespeak)) {
				return msg("暂无预约");
			}
			b = u.bespeak.bike;
			return new JSONArray().put(obj("userid", u.phone, "deviceno", b.dev, "seqno", String.valueOf(u.bespeak.seq),
					"bespeaktime", plain(u.bespeak.time), "gpsaddress", b.address, "equipmentname", b.plate,
					"longitude", b.lng, "latitude", b.lat));
		case "Advertisement/GetIsShow":
			return obj("Code", "0037", "Message", adverts("home", host).length() > 0 ? "1" : "0");
		case "Advertisement/QueryHomeAdvertisePage":
			return adverts("home", host);
		case "Advertisement/QueryAdvertisePage":
			return adverts("page", host);
		case "ActivePage/QueryActivePage":
			return adverts("active", host);
		case "application/GetAppInfo":
			return obj("Version", seed.getString("appVersion"));
		case "JpushUser/InsertJpushUser":
			u = users.get(p.get("UserId"));
			if (u == null) {
				return msg("用户不存在");
			}
			// The id is only stored for jpushId; nothing is ever pushed to it.
			u.jpushId = p.get("JpushId");
			return msg("成功");
		case "EleFence/CheckEleFence":
			u = users.get(p.get("userid"));
			if (u == null) {
				return msg("用户不存在");
			}
			// No fence is evaluated. The three fields are joined and stored for fence(), and any
			// known user gets 成功.
			u.fence = p.get("checkinfo") + " " + p.get("equipmentname") + " " + p.get("isstart");
			return msg("成功");
		case "UploadFile/SubmitUserFeedback": {
			u = users.get(p.get("UserId"));
			if (u == null) {
				return msg("用户不存在");
			} else if (p.get("deviceNo") == null || p.get("deviceNo").isEmpty()) {
				return msg("请填写车辆编号");
			}
			Report r = new Report();
			r.device = p.get("deviceNo");
			r.title = p.get("title");
			r.content = p.get("content");
			r.photo = p.get("file");
			r.time = now;
			u.reports.add(0, r);
			return msg("提交成功");
		}
		case "UploadFile/GetImg":
			// an avatar drawn from the user's number; none for an unknown user
			return users.containsKey(p.get("UserId")) ? png(p.get("UserId").hashCode()) : null;
		default:
			return null;
		}
	}

	private boolean codeFits(String phone, String type, String code) {
		return code != null && code.equals(codes.get(phone + "/" + type));
	}

	private static boolean contains(JSONArray list, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private Bike bike(String id) {
		for (Bike b : bikes) {
			if (b.qr.equals(id) || b.dev.equals(id) || b.plate.equals(id)) {
				return b;
			}
		}
		return null;
	}

	private static boolean active(Bespeak k) {
		return k != null && k.state == 1 && System.currentTimeMillis() - k.time < RESERVE_MS;
	}

	private User reserver(Bike b) {
		for (User u : users.values()) {
			if (active(u.bespeak) && u.bespeak.bike == b) {
				return u;
			}
		}
		return null;
	}

	private JSONArray adverts(String kind, String host) throws JSONException {
		JSONArray list = seed.getJSONObject("adverts").getJSONArray(kind), out = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			String image = list.getJSONObject(i).getString("image");
			out.put(obj("image", image.startsWith("/") ? host + image : image, "url", list.getJSONObject(i).getString("url")));
		}
		return out;
	}

	/** One page of rows (rows per page, 1-based page) with rownum, or Code 0030 + the message when empty. */
	private static Object page(List<JSONObject> all, String rows, String page, String none) throws JSONException {
		int size = rows == null ? 10 : (int) number(rows), first = Math.max(0, ((page == null ? 1 : (int) number(page)) - 1) * size);
		JSONArray out = new JSONArray();
		for (int i = first; i < Math.min(all.size(), first + size); i++) {
			out.put(all.get(i).put("rownum", i + 1));
		}
		return out.length() > 0 ? out : obj("Code", "0030", "Message", none);
	}

	// ---- small helpers ----

	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private static JSONObject msg(String message) throws JSONException {
		return obj("Message", message);
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String num(double d) {
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	private static String plain(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	private static String iso(long time) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(time));
	}

	/** Great-circle distance in metres. */
	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** A 64x64 PNG of one colour taken from the seed number. */
	private static byte[] png(int seedNumber) throws IOException {
		int size = 64, rgb = seedNumber & 0xffffff;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			pixels.write(0); // filter: none
			for (int x = 0; x < size; x++) {
				pixels.write(rgb >> 16);
				pixels.write(rgb >> 8);
				pixels.write(rgb);
			}
		}
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(deflated);
		z.write(pixels.toByteArray());
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", deflated.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(name);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
