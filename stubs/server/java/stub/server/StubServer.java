// Stand-in for the app's server and its chat relay, which can't be had: a plain JDK HTTP server
// with users, tours and chat queues in memory, seeded from stub/server/seed.json on the class path.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
	static final int PAGE = 30;
	/** targetDate of the guide app's open-ended tours: no real date. */
	static final long NO_DATE = 9999999999999L;
	static final String[] GUIDE_STATES = { "wait", "publish", "old", "success" };
	/** The app's UserInfo properties; every user holds each of them (null when unset). */
	static final String[] USER_FIELDS = { "id", "mobile", "pwd", "gender", "type", "nickName", "headUrl",
			"signature", "birth", "homeCity", "registDate", "selfIntroduction", "supportLanguage",
			"supportProvince", "guideAge" };

	private final HttpServer http;
	private final List<JSONObject> users = new ArrayList<JSONObject>();
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private final List<JSONObject> versions = new ArrayList<JSONObject>();
	private final List<JSONObject> suggestions = new ArrayList<JSONObject>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> chatAccounts = new HashMap<String, String>();
	private final Map<String, Deque<String>> chatQueues = new HashMap<String, Deque<String>>();
	private int nextUserId = 1;
	private int nextOrderId = 1;
	private int nextFile = 1;

	private StubServer(int port) throws IOException {
		seed();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/wt/", this::handle);
		http.start();
	}

	/** Starts a server on 127.0.0.1 (port 0: any free port) with fresh seed data. */
	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The value for the yzx.home setting. */
	public String getHome() {
		return "http://127.0.0.1:" + getPort() + "/wt";
	}

	/** Tests: back to the seed data, chat queues emptied. */
	public synchronized void reset() {
		for (java.util.Collection<?> c : java.util.Arrays.asList(users, orders, versions, suggestions)) {
			c.clear();
		}
		files.clear();
		chatAccounts.clear();
		chatQueues.clear();
		nextUserId = nextOrderId = nextFile = 1;
		try {
			seed();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Tests: the server names a newer version. */
	public synchronized void addVersion(String version, String url) {
		JSONObject v = new JSONObject(true);
		v.put("version", version);
		v.put("url", url);
		versions.add(v);
	}

	/** Tests: the suggestions received so far. */
	public synchronized List<JSONObject> getSuggestions() {
		return new ArrayList<JSONObject>(suggestions);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		StubServer s = start(port);
		System.out.println("stand-in server at " + s.getHome());
	}

	// ---------------------------------------------------------------- seed

	private void seed() throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/stub/server/seed.json");
		JSONObject seed = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
		for (Object o : seed.getJSONArray("users")) {
			JSONObject u = newUser();
			u.putAll((JSONObject) o);
			users.add(u);
			nextUserId = Math.max(nextUserId, u.getIntValue("id") + 1);
			chatAccounts.put(u.getString("mobile"), md5(u.getString("mobile")).substring(0, 8));
		}
		for (Object o : seed.getJSONArray("orders")) {
			JSONObject d = ordered((JSONObject) o);
			d.put("id", d.getString("id"));
			orders.add(d);
			nextOrderId = Math.max(nextOrderId, Integer.parseInt(d.getString("id")) + 1);
		}
		for (Object o : seed.getJSONArray("versions")) {
			versions.add((JSONObject) o);
		}
	}

	private static JSONObject ordered(JSONObject src) {
		JSONObject o = new JSONObject(true);
		o.putAll(src);
		return o;
	}

	/** As the app's Tools.MD5: lowercase hex. */
	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/wt".length());
			if ("GET".equals(ex.getRequestMethod())
					&& (path.startsWith("/photo/") || path.startsWith("/order_images/"))) {
				byte[] b;
				synchronized (this) {
					b = files.get(path);
				}
				if (b == null) {
					reply(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					reply(ex, 200, "image/jpeg", b);
				}
				return;
			}
			Map<String, String> f = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), f);
			parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), f);
			String answer;
			synchronized (this) {
				answer = route(path, f);
			}
			if (answer == null) {
				reply(ex, 404, "text/plain; charset=utf-8", "err".getBytes(StandardCharsets.UTF_8));
			} else {
				reply(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply(ex, 500, "text/plain; charset=utf-8", "err".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static void parseForm(String s, Map<String, String> f) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			f.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}

	private String route(String path, Map<String, String> f) {
		switch (path) {
		case "/user/login.a": return login(f);
		case "/user/regist.a": return regist(f);
		case "/user/update.a": return update(data(f));
		case "/user/up_head.a": return upHead(f);
		case "/user/get_guides.a": return getGuides(f);
		case "/user/get_name_url.a": return nameUrl(user(f.get("mobile")));
		case "/user/get_one_user.a": return getOneUser(f);
		case "/user/get_guide_service_count.a": return guideServiceCount(data(f));
		case "/order/save_order.a": return saveOrder(f);
		case "/order/get_guide_self_orders.a": return guideSelfOrders(data(f));
		case "/order/get_front_three_order.a": return frontThree(f);
		case "/order/get_single_guide_orders.a": return singleGuideOrders(data(f));
		case "/order/search_orders.a": return searchOrders(data(f));
		case "/order/tourist_sure_order.a": return touristSureOrder(data(f));
		case "/order/tourist_cancle_task.a": return touristCancleTask(data(f));
		case "/order/guide_cancle_task.a": return guideCancleTask(data(f));
		case "/order/guide_refuse_tourist.a": return guideRefuseTourist(data(f));
		case "/order/tourist_sure.a": return touristSure(data(f));
		case "/order/get_tourist_self_order.a": return touristSelfOrders(data(f));
		case "/other/check_update.a": return checkUpdate(f);
		case "/other/up_suggest.a": return upSuggest(data(f));
		case "/chat/register": return chatRegister(f);
		case "/chat/login": return chatLogin(f.get("user"), f.get("pwd"));
		case "/chat/send": return chatSend(f);
		case "/chat/fetch": return chatFetch(f);
		default: return null;
		}
	}

	// ---------------------------------------------------------------- helpers

	/** The JSON object posted in the form field "data", or an empty one. */
	private static JSONObject data(Map<String, String> f) {
		try {
			JSONObject o = JSON.parseObject(f.get("data"));
			return o == null ? new JSONObject() : o;
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty() || "null".equals(s);
	}

	private JSONObject user(String mobile) {
		for (JSONObject u : users) {
			if (u.getString("mobile").equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	private JSONObject userById(String id) {
		for (JSONObject u : users) {
			if (String.valueOf(u.get("id")).equals(id)) {
				return u;
			}
		}
		return null;
	}

	private JSONObject guide(String mobile) {
		JSONObject u = user(mobile);
		return u != null && "g".equals(u.getString("type")) ? u : null;
	}

	private JSONObject order(String id) {
		for (JSONObject o : orders) {
			if (o.getString("id").equals(id)) {
				return o;
			}
		}
		return null;
	}

	private static JSONObject newUser() {
		JSONObject u = new JSONObject(true);
		for (String k : USER_FIELDS) {
			u.put(k, null);
		}
		return u;
	}

	/** JSON with null fields written out. */
	private static String json(Object o) {
		return JSON.toJSONString(o, SerializerFeature.WriteMapNullValue);
	}

	private static JSONObject withoutPwd(JSONObject u) {
		JSONObject c = ordered(u);
		c.remove("pwd");
		return c;
	}

	private static long target(JSONObject o) {
		try {
			return Long.parseLong(o.getString("targetDate"));
		} catch (Exception e) {
			return NO_DATE;
		}
	}

	private static boolean bookable(JSONObject o) {
		return "publish".equals(o.getString("state")) && target(o) > System.currentTimeMillis();
	}

	/** Page n (1 first) of 30, or -1 when the page field is not a number from 1. */
	private static int page(String p) {
		try {
			int n = Integer.parseInt(p.trim());
			return n >= 1 ? n : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** A JSON array with page p of the list (in the order given), null fields written out. */
	private static String pageOf(List<JSONObject> list, int p) {
		return p < 1 ? "[]" : json(list.subList(Math.min(list.size(), (p - 1) * PAGE), Math.min(list.size(), p * PAGE)));
	}

	/** Tours that pass the test, newest published first. */
	private List<JSONObject> ordersWhere(java.util.function.Predicate<JSONObject> test) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : orders) {
			if (test.test(o)) {
				l.add(o);
			}
		}
		l.sort(Comparator.comparingLong((JSONObject o) -> longOf(o.getString("publishDate")))
				.thenComparingInt(o -> Integer.parseInt(o.getString("id"))).reversed());
		return l;
	}

	private static long longOf(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Keeps Base64 picture bytes under dir; returns the path, or null if the data is no Base64. */
	private String keepPicture(String dir, String base64) {
		if (empty(base64)) {
			return null;
		}
		byte[] b;
		try {
			b = Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (b.length == 0) {
			return null;
		}
		String path = dir + "/" + (nextFile++) + "_" + System.currentTimeMillis() + ".jpg";
		files.put(path, b);
		return path;
	}

	// ---------------------------------------------------------------- user calls

	private String login(Map<String, String> f) {
		JSONObject u = user(f.get("mobile"));
		if (u == null) {
			return "no_user";
		}
		if (!u.getString("pwd").equals(f.get("pwd"))) {
			return "pwd_err";
		}
		return json(u);
	}

	private String regist(Map<String, String> f) {
		String mobile = f.get("mobile");
		String pwd = f.get("pwd");
		String type = f.get("type");
		if (empty(mobile) || !mobile.matches("1\\d{10}") || empty(pwd) || empty(f.get("gender"))
				|| empty(f.get("nick_name")) || !"t".equals(type)) {
			// Guide accounts are not open to registration.
			return "err";
		}
		if (user(mobile) != null) {
			return "has";
		}
		JSONObject u = newUser();
		u.put("id", nextUserId++);
		u.put("mobile", mobile);
		u.put("pwd", pwd);
		u.put("gender", f.get("gender"));
		u.put("type", type);
		u.put("nickName", f.get("nick_name"));
		u.put("registDate", String.valueOf(System.currentTimeMillis()));
		users.add(u);
		return "ok";
	}

	private String update(JSONObject d) {
		JSONObject u = userById(d.getString("id"));
		if (u == null) {
			return "no_user";
		}
		for (Map.Entry<String, Object> e : d.entrySet()) {
			// id and mobile name the account and stay.
			if (e.getValue() != null && !"id".equals(e.getKey()) && !"mobile".equals(e.getKey())) {
				u.put(e.getKey(), e.getValue() instanceof String ? e.getValue() : String.valueOf(e.getValue()));
			}
		}
		return "ok";
	}

	private String upHead(Map<String, String> f) {
		JSONObject u = userById(f.get("id"));
		if (u == null) {
			return "no_user";
		}
		String path = keepPicture("/photo", f.get("data"));
		if (path == null) {
			return "err";
		}
		u.put("headUrl", path);
		return path;
	}

	private String getGuides(Map<String, String> f) {
		String by = f.get("by");
		String province = f.get("province");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject u : users) {
			if (!"g".equals(u.getString("type"))) {
				continue;
			}
			boolean in;
			if (!empty(by)) {
				String name = u.getString("nickName");
				in = by.equals(u.getString("mobile")) || (name != null && name.contains(by));
			} else if (!empty(province)) {
				String sp = u.getString("supportProvince");
				in = false;
				if (sp != null) {
					for (String p : sp.split("[\\s,，、]+")) {
						in |= p.equals(province);
					}
				}
			} else {
				in = true;
			}
			if (in) {
				l.add(withoutPwd(u));
			}
		}
		return pageOf(l, page(f.get("page")));
	}

	private String nameUrl(JSONObject u) {
		if (u == null) {
			return "no_user";
		}
		JSONObject o = new JSONObject(true);
		o.put("mobile", u.getString("mobile"));
		o.put("name", u.getString("nickName"));
		o.put("url", u.getString("headUrl"));
		return json(o);
	}

	private String getOneUser(Map<String, String> f) {
		JSONObject u = user(f.get("mobile"));
		return u == null ? "no_user" : json(withoutPwd(u));
	}

	private String guideServiceCount(JSONObject d) {
		final JSONObject g = guide(d.getString("mobile"));
		if (g == null) {
			return "err";
		}
		return String.valueOf(ordersWhere(o -> g.getString("mobile").equals(o.getString("guideMobile"))
				&& "success".equals(o.getString("state"))).size());
	}

	// ---------------------------------------------------------------- order calls

	private String saveOrder(Map<String, String> f) {
		JSONObject d = data(f);
		JSONObject g = guide(d.getString("guideMobile"));
		if (g == null || empty(d.getString("siteName")) || empty(d.getString("city"))) {
			return "err";
		}
		String image = keepPicture("/order_images", f.get("image"));
		if (image == null) {
			return "err";
		}
		JSONObject o = new JSONObject(true);
		o.put("id", String.valueOf(nextOrderId++));
		for (String k : new String[] { "guideMobile", "province", "city", "siteName", "siteDesc", "money",
				"moneyObtain", "notice", "targetDate" }) {
			o.put(k, d.getString(k));
		}
		if (empty(o.getString("targetDate"))) {
			o.put("targetDate", String.valueOf(NO_DATE));
		}
		o.put("publishDate", String.valueOf(System.currentTimeMillis()));
		o.put("image", image);
		o.put("state", "publish");
		orders.add(o);
		return "ok";
	}

	private String guideSelfOrders(JSONObject d) {
		final String mobile = d.getString("mobile");
		final String state = d.getString("state");
		if (guide(mobile) == null || !java.util.Arrays.asList(GUIDE_STATES).contains(state)) {
			return "[]";
		}
		return pageOf(ordersWhere(o -> mobile.equals(o.getString("guideMobile")) && state.equals(o.getString("state"))),
				page(d.getString("page")));
	}

	private String frontThree(Map<String, String> f) {
		final String mobile = f.get("mobile");
		List<JSONObject> l = ordersWhere(o -> o.getString("guideMobile").equals(mobile) && bookable(o));
		return JSON.toJSONString(l.subList(0, Math.min(3, l.size())));
	}

	private String singleGuideOrders(JSONObject d) {
		final String mobile = d.getString("gmobile");
		if (guide(mobile) == null) {
			return "[]";
		}
		return pageOf(ordersWhere(o -> mobile.equals(o.getString("guideMobile")) && bookable(o)),
				page(d.getString("page")));
	}

	/** A time bound: ms, or yyyy-MM-dd; MIN for none; null if not readable. */
	private static Long bound(String s) {
		if (empty(s)) {
			return Long.MIN_VALUE;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd").parse(s.trim()).getTime();
			} catch (Exception e2) {
				return null;
			}
		}
	}

	private String searchOrders(JSONObject d) {
		final String where = d.getString("where");
		final String key = d.getString("name_key");
		final Long start = bound(d.getString("start_time"));
		Long end = bound(d.getString("end_time"));
		if (empty(where) || start == null || end == null) {
			return "[]";
		}
		final long endMs = end == Long.MIN_VALUE ? Long.MAX_VALUE : end;
		return pageOf(ordersWhere(o -> bookable(o) && where.equals(o.getString("city"))
				&& (empty(key) || (o.getString("siteName") != null && o.getString("siteName").contains(key)))
				&& target(o) >= start && target(o) <= endMs), page(d.getString("page")));
	}

	private String touristSureOrder(JSONObject d) {
		String t = d.getString("tmobile");
		String g = d.getString("gmobile");
		if (user(t) == null || empty(g) || t.equals(g)) {
			return "err";
		}
		JSONObject o = order(d.getString("oid"));
		if (o == null || !g.equals(o.getString("guideMobile")) || "old".equals(o.getString("state"))) {
			return "empty";
		}
		if (!"publish".equals(o.getString("state"))) {
			return "has";
		}
		if (target(o) <= System.currentTimeMillis()) {
			return "failed";
		}
		o.put("state", "wait");
		o.put("orderMobile", t);
		return "ok";
	}

	private String touristCancleTask(JSONObject d) {
		String t = d.getString("mobile");
		JSONObject o = order(d.getString("oid"));
		if (user(t) == null || o == null || !o.getString("guideMobile").equals(d.getString("gmobile"))) {
			return "err";
		}
		String state = o.getString("state");
		if ("old".equals(state)) {
			return "cancle";
		}
		if ("success".equals(state) && t.equals(o.getString("orderMobile"))) {
			return "err";
		}
		if (!"wait".equals(state) || !t.equals(o.getString("orderMobile"))) {
			return "has";
		}
		o.put("state", "publish");
		o.remove("orderMobile");
		return "ok";
	}

	private String guideCancleTask(JSONObject d) {
		JSONObject o = order(d.getString("oid"));
		if (o == null || !o.getString("guideMobile").equals(d.getString("mobile"))) {
			return "err";
		}
		String state = o.getString("state");
		if ("yes".equals(d.getString("has"))) {
			if (!"wait".equals(state)) {
				return "empty";
			}
			if (!o.getString("orderMobile").equals(d.getString("t_mobile"))) {
				return "change";
			}
		} else {
			if ("wait".equals(state)) {
				return "has";
			}
			if (!"publish".equals(state)) {
				return "empty";
			}
		}
		o.put("state", "old");
		return "ok";
	}

	private String guideRefuseTourist(JSONObject d) {
		JSONObject o = order(d.getString("oid"));
		if (o == null || !o.getString("guideMobile").equals(d.getString("mobile")) || empty(d.getString("t_mobile"))) {
			return "err";
		}
		if (!"wait".equals(o.getString("state"))) {
			return "empty";
		}
		if (!o.getString("orderMobile").equals(d.getString("t_mobile"))) {
			return "change";
		}
		o.put("state", "publish");
		o.remove("orderMobile");
		return "ok";
	}

	private String touristSure(JSONObject d) {
		String t = d.getString("tmobile");
		if (user(t) == null) {
			return "err";
		}
		JSONObject o = order(d.getString("oid"));
		if (o == null || !"wait".equals(o.getString("state")) || !t.equals(o.getString("orderMobile"))
				|| !o.getString("guideMobile").equals(d.getString("gmobile"))) {
			return "empty";
		}
		long target = target(o);
		if (target < NO_DATE && target > System.currentTimeMillis()) {
			return "failed";
		}
		o.put("state", "success");
		o.put("touristSure", "1");
		return "ok";
	}

	private String touristSelfOrders(JSONObject d) {
		final String t = d.getString("mobile");
		final String state = d.getString("state");
		if (user(t) == null || !("wait".equals(state) || "success".equals(state))) {
			return "[]";
		}
		return pageOf(ordersWhere(o -> t.equals(o.getString("orderMobile")) && state.equals(o.getString("state"))),
				page(d.getString("page")));
	}

	// ---------------------------------------------------------------- other calls

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? (int) longOf(x[i]) : 0, i < y.length ? (int) longOf(y[i]) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private String checkUpdate(Map<String, String> f) {
		if (!f.containsKey("now_version") || versions.isEmpty()) {
			return "err";
		}
		JSONObject newest = versions.get(0);
		for (JSONObject v : versions) {
			if (compareVersions(v.getString("version"), newest.getString("version")) > 0) {
				newest = v;
			}
		}
		JSONObject o = new JSONObject(true);
		o.put("version", newest.getString("version"));
		String url = newest.getString("url");
		o.put("url", url.startsWith("/") ? getHome() + url : url);
		return o.toJSONString();
	}

	private String upSuggest(JSONObject d) {
		if (empty(d.getString("text"))) {
			return "err";
		}
		JSONObject s = new JSONObject(true);
		s.put("mobile", d.getString("mobile"));
		s.put("conn", d.getString("conn"));
		s.put("text", d.getString("text"));
		s.put("time", String.valueOf(System.currentTimeMillis()));
		suggestions.add(s);
		return "ok";
	}

	// ---------------------------------------------------------------- chat relay

	private String chatRegister(Map<String, String> f) {
		String u = f.get("user");
		String p = f.get("pwd");
		if (empty(u) || empty(p)) {
			return "err";
		}
		if (chatAccounts.containsKey(u)) {
			return "conflict";
		}
		chatAccounts.put(u, p);
		return "ok";
	}

	private String chatLogin(String u, String p) {
		String pwd = u == null ? null : chatAccounts.get(u);
		if (pwd == null) {
			return "no_user";
		}
		return pwd.equals(p) ? "ok" : "pwd_err";
	}

	private String chatSend(Map<String, String> f) {
		String to = f.get("to");
		String msg = f.get("msg");
		if (!"ok".equals(chatLogin(f.get("user"), f.get("pwd"))) || to == null || !chatAccounts.containsKey(to)
				|| msg == null) {
			return "err";
		}
		Deque<String> q = chatQueues.get(to);
		if (q == null) {
			q = new ArrayDeque<String>();
			chatQueues.put(to, q);
		}
		q.addLast(msg);
		return "ok";
	}

	private String chatFetch(Map<String, String> f) {
		String u = f.get("user");
		if (!"ok".equals(chatLogin(u, f.get("pwd")))) {
			return "err";
		}
		JSONArray a = new JSONArray();
		Deque<String> q = chatQueues.remove(u);
		if (q != null) {
			a.addAll(q);
		}
		return a.toJSONString();
	}
}
