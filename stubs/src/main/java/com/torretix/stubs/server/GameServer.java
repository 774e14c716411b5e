/*
 * Stand-in for the game portal server: answers every com.torretix.sdk.Settings URL (plus the Facebook Graph
 * likes URL, the payment pages and the WYD plug-in's MyCard POST forms /mycard/auth and /mycard/trade) on
 * 127.0.0.1 from in-memory state and the catalogue file stubs/catalogue.json.
 * Tests and examples start it with GameServer.start().
 */
package com.torretix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;

/**
 * Runs the portal's HTTP endpoints on a loopback JDK HttpServer, keeping all state in memory and
 * seeding it from the catalogue JSON: start binds once, and reset reloads the catalogue and clears
 * every account, log, trade and board. Each request's query and POST form fields are merged,
 * logged and routed while holding the class lock, so handlers and the test accessors see one
 * consistent state. Most handlers first compare the hash field with sha256 of the listed fields
 * plus the facId key (or the board key) and answer -98 on a mismatch; otherwise they reply with
 * ReturnMsgNo/ReturnMsg JSON.
 */
public final class GameServer {
	private static final String MARK = "X-Stand-In";
	private static final int PAGE_SIZE = 10;
	private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mMwTjtDEmIY1TCqYfhqAAAyDmUQmeLCAAAAAABJRU5ErkJggg==");
	private static final SecureRandom RND = new SecureRandom();

	private static HttpServer server;
	private static String base;
	private static JSONObject cat;

	private static final Map<Integer, Account> users = new LinkedHashMap<>();
	private static final List<String> requests = new ArrayList<>();
	private static final List<JSONObject> invites = new ArrayList<>();
	private static final List<JSONObject> redemptions = new ArrayList<>();
	private static final List<JSONObject> comments = new ArrayList<>();
	private static final Map<String, JSONObject> trades = new LinkedHashMap<>();
	private static final Map<String, JSONObject> myCard = new LinkedHashMap<>();
	private static final Map<String, JSONObject> payments = new HashMap<>();
	private static final Map<String, JSONObject> boards = new LinkedHashMap<>();
	private static final Map<String, Integer> likes = new HashMap<>();
	private static boolean inMaintain;
	private static String endTime;
	private static int nextUid, seq;

	private static final class Account {
		int uid, points, invitedBy;
		String provider, account, password, email, aid, otp = "";
	}

	private GameServer() {
	}

	// ---------------------------------------------------------------- API for tests and examples

	/**
	 * Starts the server once (later calls do nothing) on the port of system property "torretix.server"
	 * (set to http://127.0.0.1:18758 when unset) and returns its base address.
	 */
	public static synchronized String start() {
		if (server != null) return base;
		String prop = System.getProperty("torretix.server", "");
		if (prop.isEmpty()) {
			prop = "http://127.0.0.1:18758";
			System.setProperty("torretix.server", prop);
		}
		base = prop.endsWith("/") ? prop.substring(0, prop.length() - 1) : prop;
		int port;
		try {
			URL u = new URL(base);
			port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
		} catch (IOException e) {
			throw new IllegalStateException("torretix.server is not a URL: " + prop, e);
		}
		HttpServer s;
		try {
			s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			throw new IllegalStateException(servedByStandIn()
					? "GameServer: port " + port + " is already served by a GameServer of another class loader "
					+ "(e.g. another Robolectric sandbox); its state is not shared with this one. Run the tests in one "
					+ "sandbox (one SDK level) or give this run another port with -Dtorretix.server"
					: "GameServer: port " + port + " is taken by another program; choose another with -Dtorretix.server", e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.createContext("/", GameServer::handle);
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "game-server");
			t.setDaemon(true);
			return t;
		}));
		resetState();
		s.start();
		server = s;
		return base;
	}

	/** Starts the server if needed, reloads the catalogue and drops every account, log, trade and comment. */
	public static synchronized void reset() {
		if (server == null) start();
		else resetState();
	}

	/** Registers an account (email account@mail.example, verified) that is logged in once; returns its uid. */
	public static synchronized int addAccount(String account, String password) {
		return addAccount(account, password, account + "@mail.example");
	}

	/** The same with an email; an empty email means "not verified" (prize redemption answers -6). */
	public static synchronized int addAccount(String account, String password, String email) {
		Account a = create("1758", account, password, email);
		a.otp = token(16);
		return a.uid;
	}

	/** {uid, account, aid, otp, points, email, invitedBy} of an account, or null. */
	public static synchronized JSONObject account(int uid) {
		Account a = users.get(uid);
		if (a == null) return null;
		return new JSONObject(map("uid", a.uid, "account", a.account, "aid", a.aid, "otp", a.otp, "points", a.points,
				"email", a.email, "invitedBy", a.invitedBy));
	}

	public static synchronized void setPoints(int uid, int points) {
		Account a = users.get(uid);
		if (a == null) throw new IllegalArgumentException("GameServer: no account " + uid);
		a.points = points;
	}

	public static synchronized void setMaintain(boolean maintain, String end) {
		inMaintain = maintain;
		endTime = end;
	}

	/** Every request received since the last reset, as path?query (the query as sent). */
	public static synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** Google trades: {tradeid, package, uid, sku, gOrdId, confirmed, receipt, order, ordersign}. */
	public static synchronized List<JSONObject> trades() {
		return new ArrayList<>(trades.values());
	}

	/** MyCard trades (auth_url, trade_Process_url): {tx_id, auth_code, server_id, user_id, char_id, product_id, amount, processed}. */
	public static synchronized List<JSONObject> myCardTrades() {
		return new ArrayList<>(myCard.values());
	}

	/** Comments made: {BoardId, UserId, Content, UserIp, Floor}. */
	public static synchronized List<JSONObject> comments() {
		return new ArrayList<>(comments);
	}

	/** Invite log entries: {UserId (inviter), InviteType (1 key, 2 Facebook), InvitedUserId, InviteAmount, CreateDate}. */
	public static synchronized List<JSONObject> invites() {
		return new ArrayList<>(invites);
	}

	/** Prizes taken: {Id, UserId, GameId, PrizeId, PrizeName, Password (the code), TakeDate}. */
	public static synchronized List<JSONObject> redemptions() {
		return new ArrayList<>(redemptions);
	}

	// ---------------------------------------------------------------- state

	private static void resetState() {
		String path = System.getProperty("torretix.catalogue", "stubs/catalogue.json");
		try {
			String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
			cat = new JSONObject(text.replace("{base}", base));
			load();
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("GameServer: cannot read catalogue " + new File(path).getAbsolutePath(), e);
		}
	}

	private static void load() throws JSONException {
		users.clear();
		requests.clear();
		invites.clear();
		redemptions.clear();
		comments.clear();
		trades.clear();
		myCard.clear();
		payments.clear();
		boards.clear();
		likes.clear();
		nextUid = 10001;
		seq = 1;
		JSONObject m = cat.getJSONObject("maintain");
		inMaintain = m.getBoolean("InMaintain");
		endTime = m.getString("EndTime");
		JSONArray acc = cat.getJSONArray("accounts");
		for (int i = 0; i < acc.length(); i++) {
			JSONObject a = acc.getJSONObject(i);
			create("1758", a.getString("account"), a.getString("password"), a.optString("email"));
		}
		JSONArray b = cat.getJSONArray("boards");
		for (int i = 0; i < b.length(); i++) {
			JSONObject board = new JSONObject(b.getJSONObject(i).toString());
			JSONArray replies = board.getJSONArray("replies");
			for (int j = 0; j < replies.length(); j++) {
				JSONObject r = replies.getJSONObject(j);
				r.put("Id", seq++).put("Floor", j + 1).put("LastEditDate", r.optString("LastEditDate", r.getString("CreateDate")))
						.put("BoardImgUrl", r.optString("BoardImgUrl"));
			}
			boards.put(board.getString("Id"), board);
		}
	}

	private static Account create(String provider, String account, String password, String email) {
		Account a = new Account();
		a.uid = nextUid++;
		a.provider = provider;
		a.account = account;
		a.password = password;
		a.email = email == null ? "" : email;
		a.aid = "1758".equals(provider) ? account : provider + "_" + account;
		users.put(a.uid, a);
		return a;
	}

	private static Account find(String provider, String account) {
		for (Account a : users.values())
			if (a.provider.equals(provider) && a.account.equals(account)) return a;
		return null;
	}

	private static Account user(String uid) {
		try {
			return users.get(Integer.valueOf(uid));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- HTTP

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String raw = ex.getRequestURI().getRawQuery();
		Map<String, String> form = parse(raw);
		if ("POST".equals(ex.getRequestMethod())) {
			Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
			if (body.hasNext()) form.putAll(parse(body.next()));
		}
		Object r;
		int code = HttpURLConnection.HTTP_OK;
		synchronized (GameServer.class) {
			requests.add(raw == null ? path : path + "?" + raw);
			try {
				r = route(path, form);
			} catch (Exception e) {
				e.printStackTrace();
				r = "server error: " + e;
				code = HttpURLConnection.HTTP_INTERNAL_ERROR;
			}
		}
		if (r == null) {
			r = "not found";
			code = HttpURLConnection.HTTP_NOT_FOUND;
		}
		byte[] data;
		String type;
		if (r instanceof byte[]) {
			data = (byte[]) r;
			type = "image/png";
		} else {
			data = r.toString().getBytes(StandardCharsets.UTF_8);
			type = r instanceof String ? (((String) r).startsWith("<!DOCTYPE") ? "text/html" : "text/plain") + "; charset=utf-8"
					: "application/json; charset=utf-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set(MARK, "game-portal");
		ex.sendResponseHeaders(code, data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	private static Map<String, String> parse(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (IllegalArgumentException | UnsupportedEncodingException e) {
				// keep the raw value
			}
			q.put(k, v);
		}
		return q;
	}

	private static Object route(String path, Map<String, String> q) throws Exception {
		switch (path) {
		case "/api/Member/Login": return login(q);
		case "/api/Member/ReLogin": return reLogin(q);
		case "/api/Member/GetAccount": {
			if (!signed(q, q(q, "facId"), q(q, "timestamp"))) return hashError();
			String name;
			do {
				name = "gp" + (100000 + RND.nextInt(900000));
			} while (find("1758", name) != null);
			return ok("").put("accountId", name).put("accountPwd", token(8));
		}
		case "/api/Member/Join": return join(q, true);
		case "/api/Member/JoinFast": return join(q, false);
		case "/api/Game/CheckMaintain": return new JSONObject().put("InMaintain", inMaintain).put("EndTime", endTime);
		case "/api/Game/Ann": return cat.getJSONArray("announcements");
		case "/api/Game/Ads": return ok("").put("InviteList", cat.getJSONArray("ads"));
		case "/api/Casino/Games": return ok("").put("GameList", cat.getJSONArray("games"));
		case "/api/Billing/Products": return cat.getJSONArray("products");
		case "/api/Billing/Services": return services(cat.getJSONArray("services"), q(q, "price"));
		case "/api/Billing/ServicesHK": return services(cat.getJSONArray("servicesHK"), q(q, "price"));
		case "/api/Google/Products": return cat.getJSONArray("googleProducts");
		case "/api/Google/TradeInitial": return tradeInitial(q);
		case "/api/Google/TradeConfirm": return tradeConfirm(q);
		case "/api/Pay/InGame": return inGame(q, "/pay/InGame");
		case "/api/Pay/InGameHK": return inGame(q, "/pay/InGameHK");
		case "/api/Pay/Mol": return mol(q);
		case "/pay/Billing":
		case "/pay/BillingHK": return payPage("Billing", "Service " + q(q, "serviceid") + ", user " + q(q, "userid")
				+ ", price " + q(q, "price") + ", game " + q(q, "product") + ", extra " + q(q, "facextra"), "T" + seq++);
		case "/pay/InGame":
		case "/pay/InGameHK": {
			JSONObject p = payments.get(q(q, "authCode"));
			if (p == null) return page("Payment", "Unknown authorisation code.", "ReturnMsgNo=-1&tradeSeq=", "Back");
			return payPage("In-game payment", "User " + p.getString("uid") + ", game " + p.getString("gameId") + ", extra "
					+ p.getString("facExtra"), p.getString("tradeSeq"));
		}
		case "/pay/Mol": return payPage("MOL payment", "Amount " + q(q, "amount"), q(q, "tradeSeq"));
		case "/pay/Done": return page("Payment", "1".equals(q(q, "ReturnMsgNo")) ? "Payment finished." : "Payment not made.", null, null);
		case "/mycard/auth": return myCardAuth(q);
		case "/mycard/trade": return myCardTrade(q);
		case "/api/Board/Articles": return articles(q);
		case "/api/Board/Replies": return replies(q);
		case "/api/Board/Comment": return comment(q);
		case "/api/Invite/Prizes": return prizes(q);
		case "/api/Invite/Point": {
			if (!signed(q, q(q, "facId"), q(q, "userId"), q(q, "timestamp"))) return hashError();
			Account a = user(q(q, "userId"));
			return a == null ? fail(-1, "unknown user") : ok("").put("Point", a.points);
		}
		case "/api/Invite/Redeem": return redeem(q);
		case "/api/Invite/Invite": return invite(q);
		case "/api/Invite/IsInvited": {
			if (!signed(q, q(q, "facId"), q(q, "userId"), q(q, "timestamp"))) return hashError();
			Account a = user(q(q, "userId"));
			return a == null ? fail(-1, "unknown user") : ok("").put("IsUserInvited", a.invitedBy != 0);
		}
		case "/api/Invite/Log": {
			if (!signed(q, q(q, "facId"), q(q, "userId"), q(q, "timestamp"))) return hashError();
			return ok("").put("InviteLog", select(invites, "UserId", q(q, "userId"), null));
		}
		case "/api/Invite/PrizeLog": {
			if (!signed(q, q(q, "facId"), q(q, "gameId"), q(q, "userId"), q(q, "timestamp"))) return hashError();
			return ok("").put("InvitePrizeLog", select(redemptions, "UserId", q(q, "userId"), q(q, "gameId")));
		}
		case "/api/Fb/Invite": return fbInvite(q);
		case "/api/Fb/SharePrize": return sharePrize(q);
		case "/api/Fb/CheckLikes": {
			if (!signed(q, q(q, "facId"), q(q, "gameId"), q(q, "likes"), q(q, "timestamp"))) return hashError();
			likes.put(q(q, "gameId"), number(q(q, "likes")));
			return ok("likes recorded");
		}
		case "/fb/share": return page("Star Harbor", "Come and play with me!", null, null);
		// The real Graph API answers /me/likes with a data array of liked pages and answers a
		// missing token with an HTTP 400 OAuthException error object. This stub gives HTTP 200 in
		// both cases: a bare likes count taken from the catalogue's graphLikes, or an object whose
		// error field is a plain string.
		case "/graph/me/likes":
			return q(q, "access_token").isEmpty() ? new JSONObject().put("error", "no access token")
					: new JSONObject().put("likes", cat.getInt("graphLikes"));
		default:
			if (path.startsWith("/facinfo/")) return cat.getJSONObject("facInfo").optString(path.substring(9), null);
			if (path.startsWith("/img/")) return PNG;
			return null;
		}
	}

	// ---------------------------------------------------------------- members

	private static Object login(Map<String, String> q) throws JSONException {
		String provider = q(q, "provider"), acct = q(q, "accountId");
		boolean local = "1758".equals(provider);
		boolean good = local ? signed(q, q(q, "facId"), provider, acct, q(q, "accountPwd"), q(q, "userIp"), q(q, "timestamp"))
				: signed(q, q(q, "facId"), provider, acct, q(q, "userIp"), q(q, "timestamp"));
		if (!good) return hashError();
		Account a = find(provider, acct);
		if (local) {
			if (a == null || !a.password.equals(q(q, "accountPwd"))) return fail(-1, "wrong account or password");
		} else if (!"google".equals(provider) && !"facebook".equals(provider) || acct.isEmpty()) {
			return fail(-2, "unknown provider or account");
		} else if (a == null) {
			a = create(provider, acct, "", provider + "-" + acct + "@mail.example");
		}
		a.otp = token(16);
		return ok("").put("otp", a.otp).put("aid", a.aid).put("uid", a.uid);
	}

	private static Object reLogin(Map<String, String> q) throws JSONException {
		if (!signed(q, q(q, "facId"), q(q, "uid"), q(q, "aid"), q(q, "otp"), q(q, "userIp"), q(q, "timestamp"))) return hashError();
		Account a = user(q(q, "uid"));
		if (a == null || a.otp.isEmpty() || !a.otp.equals(q(q, "otp")) || !a.aid.equals(q(q, "aid")))
			return fail(-1, "login expired");
		a.otp = token(16);
		return ok("").put("otp", a.otp).put("aid", a.aid).put("uid", String.valueOf(a.uid));
	}

	private static Object join(Map<String, String> q, boolean withEmail) throws JSONException {
		String acct = q(q, "accountId"), pwd = q(q, "accountPwd"), email = withEmail ? q(q, "accountEmail") : "";
		boolean good = withEmail
				? signed(q, q(q, "facId"), acct, pwd, email, q(q, "userIp"), q(q, "timestamp"), q(q, "extraData"))
				: signed(q, q(q, "facId"), acct, pwd, q(q, "userIp"), q(q, "timestamp"), q(q, "extraData"));
		if (!good) return hashError();
		if (acct.isEmpty() || pwd.isEmpty()) return fail(-3, "account and password are required");
		if (find("1758", acct) != null) return fail(-2, "this account is already registered");
		Account a = create("1758", acct, pwd, email);
		a.otp = token(16);
		return ok("").put("otp", a.otp).put("aid", a.aid).put("uid", a.uid);
	}

	// ---------------------------------------------------------------- payment

	private static Object services(JSONArray list, String price) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < list.length(); i++)
			out.put(new JSONObject(list.getJSONObject(i).toString()).put("Price", number(price)));
		return new JSONObject().put("Table", out);
	}

	private static Object inGame(Map<String, String> q, String pagePath) throws Exception {
		String facId = q(q, "facId"), uid = q(q, "userId");
		if (!signed(q, facId, uid, q(q, "gameId"), q(q, "facExtra"), q(q, "timestamp"))) return hashError();
		if (user(uid) == null) return fail(-1, "unknown user");
		String auth = token(12);
		payments.put(auth, new JSONObject(map("uid", uid, "gameId", q(q, "gameId"), "facExtra", q(q, "facExtra"), "tradeSeq", "T" + seq++)));
		return ok("").put("authCode", auth).put("hash", sha256(facId + uid + auth + key(facId))).put("facId", facId)
				.put("facMemId", uid).put("url", base + pagePath);
	}

	private static Object mol(Map<String, String> q) throws Exception {
		if (!signed(q, q(q, "facId"), q(q, "facExtra"), q(q, "acctSrc"), q(q, "MOLDescription"), q(q, "userIp"), q(q, "usrID"),
				q(q, "timestamp"))) return hashError();
		if (user(q(q, "usrID")) == null) return fail(-1, "unknown user");
		return ok("").put("Url", base + "/pay/Mol?tradeSeq=T" + seq++ + "&amount=" + number(q(q, "tradeAmount")));
	}

	private static Object tradeInitial(Map<String, String> q) throws Exception {
		String sign = md5(q(q, "p") + q(q, "u") + q(q, "i") + q(q, "ts") + "buy");
		if (!sign.equalsIgnoreCase(q(q, "sign"))) return new JSONObject().put("code", -98);
		String id = "GT" + (100000 + seq++);
		trades.put(id, new JSONObject(map("tradeid", id, "package", q(q, "p"), "uid", q(q, "u"), "sku", q(q, "i"),
				"gOrdId", q(q, "o"), "confirmed", false)));
		return new JSONObject().put("code", 1).put("tradeid", id);
	}

	private static Object tradeConfirm(Map<String, String> q) throws Exception {
		String id = q(q, "tradeid");
		if (!md5(id + q(q, "ts") + "buy").equalsIgnoreCase(q(q, "sign"))) return new JSONObject().put("code", -98);
		JSONObject t = trades.get(id);
		if (t == null) return new JSONObject().put("code", -2);
		if (t.getBoolean("confirmed")) return new JSONObject().put("code", -3);
		t.put("confirmed", true).put("receipt", q(q, "receipt")).put("order", q(q, "order")).put("ordersign", q(q, "ordersign"));
		return new JSONObject().put("code", 1);
	}

	/** The WYD plug-in's MyCard auth_url (a POST form): a new trade and its auth code. */
	private static Object myCardAuth(Map<String, String> q) throws JSONException {
		String tx = "MC" + (100000 + seq++), auth = token(12);
		myCard.put(tx, new JSONObject(map("tx_id", tx, "auth_code", auth, "server_id", q(q, "server_id"), "user_id", q(q, "user_id"),
				"char_id", q(q, "char_id"), "product_id", q(q, "product_id"), "amount", q(q, "amount"), "processed", false)));
		return new JSONObject().put("tx_id", tx).put("auth_code", auth);
	}

	/** Its trade_Process_url (a POST form with tx_id): records the paid trade. */
	private static Object myCardTrade(Map<String, String> q) throws JSONException {
		JSONObject t = myCard.get(q(q, "tx_id"));
		if (t == null) return fail(-1, "unknown tx_id");
		t.put("processed", true);
		return ok("");
	}

	// ---------------------------------------------------------------- board

	private static Object articles(Map<String, String> q) throws Exception {
		if (!boardSigned(q, q(q, "gameId"), q(q, "pageNum"))) return hashError();
		JSONArray list = new JSONArray();
		if (number(q(q, "pageNum")) == 1) {
			for (JSONObject b : boards.values()) {
				JSONObject item = new JSONObject(b.toString());
				item.remove("replies");
				list.put(item);
			}
		}
		return ok("").put("boardPaged", new JSONObject().put("DiscussionBoardList", list));
	}

	private static Object replies(Map<String, String> q) throws Exception {
		if (!boardSigned(q, q(q, "boardId"), q(q, "pageNum"))) return hashError();
		JSONObject b = boards.get(q(q, "boardId"));
		int page = number(q(q, "pageNum"));
		if (b == null || page < 1) return fail(-1, "no such board or page");
		JSONArray all = b.getJSONArray("replies"), list = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.length(), page * PAGE_SIZE); i++) list.put(all.get(i));
		return ok("").put("replyPaged", new JSONObject().put("DiscussionReplyList", list));
	}

	private static Object comment(Map<String, String> q) throws Exception {
		if (!boardSigned(q, q(q, "boardId"), q(q, "userIp"), q(q, "userId"))) return hashError();
		Account a = user(q(q, "userId"));
		JSONObject b = boards.get(q(q, "boardId"));
		if (a == null) return fail(-1, "please log in first");
		if (b == null) return fail(-2, "no such board");
		if (b.getInt("StateId") == 3) return fail(-3, "comments on this board are closed");
		if (q(q, "content").trim().isEmpty()) return fail(-4, "the comment is empty");
		JSONArray replies = b.getJSONArray("replies");
		String now = date();
		replies.put(new JSONObject(map("Id", seq++, "CommentUserId", a.account, "Content", q(q, "content"),
				"Floor", replies.length() + 1, "CreateDate", now, "LastEditDate", now, "BoardImgUrl", "", "UserIp", q(q, "userIp"))));
		b.put("LastEditDate", now).put("LastEditUser", a.account);
		comments.add(new JSONObject(map("BoardId", q(q, "boardId"), "UserId", a.uid, "Content", q(q, "content"),
				"UserIp", q(q, "userIp"), "Floor", replies.length())));
		return ok("Your comment has been posted");
	}

	// ---------------------------------------------------------------- invites and prizes

	private static Object prizes(Map<String, String> q) throws JSONException {
		if (!signed(q, q(q, "facId"), q(q, "gameId"), q(q, "timestamp"))) return hashError();
		if (!"2".equals(q(q, "fb"))) return ok("").put("InviteList", cat.getJSONArray("prizes"));
		JSONArray like = cat.getJSONArray("likePrizes"), out = new JSONArray();
		boolean liked = likes.containsKey(q(q, "gameId")) && likes.get(q(q, "gameId")) > 0;
		for (int i = 0; i < like.length(); i++) out.put(new JSONObject(like.getJSONObject(i).toString()).put("status", liked));
		return ok("").put("InviteList", out);
	}

	private static Object redeem(Map<String, String> q) throws Exception {
		String uid = q(q, "userId"), prizeId = q(q, "prizeId"), gameId = q(q, "gameId");
		if (!signed(q, q(q, "facId"), uid, prizeId, gameId, q(q, "timestamp"))) return hashError();
		Account a = user(uid);
		if (a == null) return fail(-1, "unknown user");
		JSONObject prize = null;
		boolean likePrize = false;
		for (String listName : new String[] {"prizes", "likePrizes"}) {
			JSONArray list = cat.getJSONArray(listName);
			for (int i = 0; i < list.length(); i++) {
				if (String.valueOf(list.getJSONObject(i).getInt("PrizeId")).equals(prizeId)) {
					prize = list.getJSONObject(i);
					likePrize = listName.equals("likePrizes");
				}
			}
		}
		if (prize == null) return fail(-2, "no such prize");
		if (a.email.isEmpty()) return fail(-6, "Please verify your e-mail address before taking a prize");
		if (likePrize && (!likes.containsKey(gameId) || likes.get(gameId) <= 0)) return fail(-3, "please like the fan page first");
		int limit = prize.getInt("RestrictAmount");
		int taken = 0;
		for (JSONObject r : redemptions)
			if (r.getInt("UserId") == a.uid && r.getInt("PrizeId") == prize.getInt("PrizeId")) taken++;
		if (limit > 0 && taken >= limit) return fail(-4, "you have already taken this prize " + limit + " time(s)");
		int cost = prize.getInt("InviteAmount");
		if (a.points < cost) return fail(-5, "not enough points (" + a.points + " of " + cost + ")");
		a.points -= cost;
		return ok(take(a, gameId, prize.getInt("PrizeId"), prize.getString("PrizeName")));
	}

	private static String take(Account a, String gameId, int prizeId, String name) throws JSONException {
		String code = "GP" + prizeId + "-" + token(8).toUpperCase();
		redemptions.add(new JSONObject(map("Id", seq++, "UserId", a.uid, "GameId", gameId, "PrizeId", prizeId,
				"PrizeName", name, "Password", code, "TakeDate", date())));
		return code;
	}

	private static Object invite(Map<String, String> q) throws JSONException {
		String uid = q(q, "userId"), key = q(q, "inviteUserId");
		if (!signed(q, q(q, "facId"), q(q, "gameId"), uid, key, q(q, "timestamp"))) return hashError();
		Account a = user(uid), inviter = user(key);
		if (a == null) return fail(-1, "unknown user");
		if (inviter == null) return fail(-2, "this invite key does not exist");
		if (inviter == a) return fail(-3, "you cannot use your own invite key");
		if (a.invitedBy != 0) return fail(-4, "you have already entered an invite key");
		a.invitedBy = inviter.uid;
		inviter.points += 1;
		invites.add(logEntry(inviter.uid, 1, a.uid, 1));
		return ok("Invite key accepted");
	}

	private static Object fbInvite(Map<String, String> q) throws JSONException {
		String uid = q(q, "userId");
		if (!signed(q, q(q, "facId"), uid, q(q, "amount"), q(q, "fbUserId"), q(q, "timestamp"))) return hashError();
		Account a = user(uid);
		int amount = number(q(q, "amount"));
		if (a == null) return fail(-1, "unknown user");
		if (amount <= 0) return fail(-2, "no friend was invited");
		a.points += amount;
		invites.add(logEntry(a.uid, 2, number(q(q, "fbUserId")), amount));
		return ok("Thank you for inviting " + amount + " friend(s)");
	}

	private static Object sharePrize(Map<String, String> q) throws JSONException {
		String uid = q(q, "userId"), gameId = q(q, "gameId");
		if (!signed(q, q(q, "facId"), uid, gameId, q(q, "timestamp"))) return hashError();
		Account a = user(uid);
		if (a == null) return fail(-1, "unknown user");
		JSONObject prize = cat.getJSONObject("sharePrize");
		for (JSONObject r : redemptions)
			if (r.getInt("UserId") == a.uid && r.getString("GameId").equals(gameId) && r.getInt("PrizeId") == prize.getInt("PrizeId"))
				return fail(-2, "you have already received the share prize");
		return ok(take(a, gameId, prize.getInt("PrizeId"), prize.getString("PrizeName")));
	}

	private static JSONObject logEntry(int uid, int type, int invited, int amount) throws JSONException {
		return new JSONObject(map("UserId", uid, "InviteType", type, "InvitedUserId", invited, "InviteAmount", amount, "CreateDate", date()));
	}

	// ---------------------------------------------------------------- helpers

	private static String q(Map<String, String> q, String name) {
		return q.containsKey(name) ? q.get(name) : "";
	}

	private static JSONObject ok(String msg) throws JSONException {
		return new JSONObject().put("ReturnMsgNo", 1).put("ReturnMsg", msg);
	}

	private static JSONObject fail(int code, String msg) throws JSONException {
		return new JSONObject().put("ReturnMsgNo", code).put("ReturnMsg", msg);
	}

	private static JSONObject hashError() throws JSONException {
		return fail(-98, "hash error");
	}

	private static String key(String facId) {
		JSONObject keys = cat.optJSONObject("keys");
		return keys == null ? null : keys.optString(facId, null);
	}

	/** The hash parameter is sha256 of the values and the key of the request's facId. */
	private static boolean signed(Map<String, String> q, String... values) {
		return check(q, key(q(q, "facId")), values);
	}

	private static boolean boardSigned(Map<String, String> q, String... values) {
		return check(q, cat.optString("boardKey", null), values);
	}

	private static boolean check(Map<String, String> q, String key, String... values) {
		if (key == null) return false;
		StringBuilder sb = new StringBuilder();
		for (String v : values) sb.append(v);
		try {
			return sha256(sb.append(key).toString()).equalsIgnoreCase(q(q, "hash"));
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	private static String sha256(String s) throws NoSuchAlgorithmException {
		return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	private static String md5(String s) throws NoSuchAlgorithmException {
		return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static String token(int n) {
		String abc = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(abc.charAt(RND.nextInt(abc.length())));
		return sb.toString();
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String date() {
		return "/Date(" + System.currentTimeMillis() + ")/";
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** Entries whose field equals value (and whose GameId equals gameId, if given). */
	private static JSONArray select(List<JSONObject> list, String field, String value, String gameId) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject o : list)
			if (String.valueOf(o.get(field)).equals(value) && (gameId == null || gameId.equals(o.optString("GameId")))) out.put(o);
		return out;
	}

	private static String payPage(String title, String details, String tradeSeq) {
		return page(title, details, "ReturnMsgNo=1&tradeSeq=" + tradeSeq, "Pay")
				.replace("</body>", "<p><a id=\"cancel\" href=\"" + base + "/pay/Done?ReturnMsgNo=-1&amp;tradeSeq=" + esc(tradeSeq)
						+ "\">Cancel</a></p></body>");
	}

	/** A plain HTML page; with an end query, a link to the payment pages' end URL /pay/Done. */
	private static String page(String title, String text, String endQuery, String linkText) {
		String link = endQuery == null ? "" : "<p><a id=\"pay\" href=\"" + base + "/pay/Done?" + esc(endQuery) + "\">" + linkText + "</a></p>";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1><p>" + esc(text) + "</p>" + link + "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean servedByStandIn() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(base + "/").openConnection();
			c.setConnectTimeout(1000);
			c.setReadTimeout(1000);
			return c.getHeaderField(MARK) != null;
		} catch (IOException e) {
			return false;
		}
	}
}
