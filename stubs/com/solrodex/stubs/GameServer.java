/*
 * Stand-in for the game and payment server (GS_URL, GS_POST_PATH, PAYMENT_URL): a plain HTTP server
 * on 127.0.0.1 that answers the calls the app makes from what it is sent and what it stored. Users
 * (create/, get/, link/, push/ under api/user/), the payment API (payment/get: product list from
 * products.json, balance, history), the receipt purchase API (shop/api/purchase) and a page for any
 * other path. A test's own call can put it in maintenance (555 to everything) or ask a minimum app
 * version (499 to pages from older apps).
 */
package com.solrodex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {
	public static final int PORT = 18080;

	static final class User {
		String termId;
		String authCode;
		String invitationCode;
		String googleId = "";
		String facebookId = "";
		String regId = null;
		int balance = 0;
		final JSONArray history = new JSONArray();

		JSONObject entry() throws JSONException {
			return new JSONObject().put("termId", termId).put("authCode", authCode)
					.put("invitationCode", invitationCode).put("googleId", googleId)
					.put("facebook_id", facebookId).put("status", "0");
		}
	}

	private static HttpServer server = null;
	private static boolean maintenance = false;
	private static String minimumVersion = null;
	private static final Map<String, User> users = new LinkedHashMap<String, User>();
	private static final Set<String> orders = new HashSet<String>();
	private static final Random random = new Random();
	private static JSONArray products = null;

	/** Starts the server once; later calls find it running. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		products = loadProducts();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", GameServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static synchronized void setMaintenance(boolean on) {
		maintenance = on;
	}

	public static synchronized void setMinimumVersion(String version) {
		minimumVersion = version;
	}

	/** The user with that termId, or null. */
	public static synchronized JSONObject findUser(String termId) throws JSONException {
		User user = users.get(termId);
		return (user == null) ? null : user.entry().put("balance", user.balance).put("regId", user.regId);
	}

	private static JSONArray loadProducts() throws IOException {
		try (InputStream in = GameServer.class.getResourceAsStream("products.json")) {
			return new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		int status;
		String reply;
		try {
			synchronized (GameServer.class) {
				JSONObject json = new JSONObject();
				if (maintenance) {
					status = 555;
				} else if (path.startsWith("/api/user/")) {
					status = user(path.substring("/api/user/".length()), form(body), json);
				} else if (path.equals("/payment/get")) {
					status = payment(new JSONObject(body), json);
				} else if (path.equals("/shop/api/purchase")) {
					status = purchase(form(body), json);
				} else {
					status = page(exchange.getRequestHeaders().getFirst("X-SOL-UA"));
				}
				reply = (status == 200 && !path.startsWith("/api/") && !path.startsWith("/payment/")
						&& !path.startsWith("/shop/"))
						? "<html><head><title>Munef</title></head><body>" + path + "</body></html>"
						: json.toString();
			}
		} catch (JSONException e) {
			status = 400;
			reply = "";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String param(Map<String, String> params, String key) {
		String value = params.get(key);
		return (value == null) ? "" : value;
	}

	/** The user with termId whose authCode matches when one is sent, or null. */
	private static User find(String termId, String authCode) {
		User user = users.get(termId);
		return (user != null && (authCode.isEmpty() || user.authCode.equals(authCode))) ? user : null;
	}

	private static User findByGoogleId(String googleId) {
		for (User user : users.values()) {
			if (!googleId.isEmpty() && googleId.equals(user.googleId)) {
				return user;
			}
		}
		return null;
	}

	private static int user(String api, Map<String, String> params, JSONObject json) throws JSONException {
		String termId = param(params, "termId");
		String authCode = param(params, "authCode");
		String googleId = param(params, "googleId");
		if (api.equals("create/")) {
			String inviter = param(params, "invitationCode");
			if (!inviter.isEmpty() && findByInvitationCode(inviter) == null) {
				return 434;
			}
			User user = new User();
			user.termId = String.valueOf(10000000 + users.size() + 1);
			user.authCode = UUID.randomUUID().toString().replace("-", "");
			user.invitationCode = Integer.toString(100000 + random.nextInt(900000), 36).toUpperCase();
			user.googleId = googleId;
			user.facebookId = param(params, "facebookId");
			users.put(user.termId, user);
			json.put("entry", user.entry());
			return 201;
		}
		User user = termId.isEmpty() ? findByGoogleId(googleId) : find(termId, authCode);
		if (user == null) {
			return 404;
		}
		if (api.equals("get/")) {
			json.put("entry", user.entry());
			return 200;
		}
		if (api.equals("link/")) {
			if (googleId.isEmpty()) {
				return 433;
			}
			User linked = findByGoogleId(googleId);
			if ((linked != null && linked != user) || (!user.googleId.isEmpty() && !user.googleId.equals(googleId))) {
				return 432;
			}
			user.googleId = googleId;
			json.put("entry", user.entry());
			return 201;
		}
		if (api.equals("push/")) {
			user.regId = param(params, "regId");
			return 200;
		}
		return 404;
	}

	private static User findByInvitationCode(String code) {
		for (User user : users.values()) {
			if (code.equals(user.invitationCode)) {
				return user;
			}
		}
		return null;
	}

	private static User findByAuthCode(String authCode) {
		for (User user : users.values()) {
			if (user.authCode.equals(authCode)) {
				return user;
			}
		}
		return null;
	}

	private static JSONObject product(String productId) throws JSONException {
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).getString("productId").equals(productId)) {
				return products.getJSONObject(i);
			}
		}
		return null;
	}

	private static int payment(JSONObject request, JSONObject json) throws JSONException {
		String key = request.optString("key");
		if (key.equals("productid")) {
			json.put("entry", products);
			return 200;
		}
		if (key.equals("balance")) {
			User user = findByAuthCode(request.optString("authCode"));
			if (user == null) {
				return 404;
			}
			json.put("entry", new JSONObject().put("balance", String.valueOf(user.balance)));
			return 200;
		}
		if (key.equals("history")) {
			User user = users.get(request.optString("termId"));
			if (user == null || user.history.length() == 0) {
				return 404;
			}
			json.put("entry", new JSONObject().put("count", user.history.length()).put("list", user.history));
			return 200;
		}
		return 400;
	}

	private static int purchase(Map<String, String> params, JSONObject json) throws JSONException {
		User user = find(param(params, "sgp_term_id"), param(params, "opensocial_owner_id"));
		if (user == null || param(params, "opensocial_owner_id").isEmpty()) {
			return 400;
		}
		JSONObject items = new JSONObject(param(params, "param")).getJSONObject("signature_items");
		JSONObject product = product(items.optString("productId"));
		if (product == null) {
			return 430;
		}
		String orderId = items.getString("orderId");
		if (!orders.add(orderId)) {
			return 437;
		}
		user.balance += Integer.parseInt(product.getString("coin"));
		SimpleDateFormat jst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		jst.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		user.history.put(new JSONObject().put("invitation_code", user.invitationCode).put("order_id", orderId)
				.put("item_name", product.getString("name")).put("date", jst.format(new Date())));
		json.put("data", product.getString("name") + "を購入しました。");
		return 201;
	}

	/** 200, or 499 when a minimum version is asked and the app's (end of X-SOL-UA) is older. */
	private static int page(String userAgent) {
		if (minimumVersion == null || userAgent == null) {
			return 200;
		}
		String version = userAgent.substring(userAgent.lastIndexOf('/') + 1);
		return (compareVersions(version, minimumVersion) < 0) ? 499 : 200;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = (i < x.length) ? Integer.parseInt(x[i]) : 0;
			int q = (i < y.length) ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return Integer.compare(p, q);
			}
		}
		return 0;
	}
}
