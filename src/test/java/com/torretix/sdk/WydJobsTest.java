/*
 * Robolectric tests start the WYD passport plug-in the way WydHost does, from a JSON config, and
 * check what the PassportDelegate receives. Each test calls start, which resets the server, builds
 * a host activity and records delegate callbacks in calls. The plug-in launches SDK screens from
 * host, and next builds them one at a time from its started-activity queue. Results of
 * FORWARD_RESULT chains are fed back with deliver, while MyCard results go through
 * WydDelegateManager.onActivityResult. After each test, unpaid clears the two static paid flags.
 */
package com.torretix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.privelix.passport.ASynPassport;
import com.privelix.passport.PassportDelegate;
import com.privelix.passport.impl.Passport_TaoMi;
import com.torretix.sdk.cocos2d.MainActivity;
import com.torretix.sdk.utils.IabHelper;
import com.torretix.sdk.utils.MemberCenterService;
import com.torretix.sdk.utils.Util;
import com.torretix.stubs.server.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.PaySDKActivity;
import wyd.adapter.WydDelegateManager;
import wyd.adapter.WydHost;

/** The WYD passport plug-in, started as the WYD framework starts it. */
@RunWith(RobolectricTestRunner.class)
public class WydJobsTest {
	/**
	 * Each callback as its name, a space and the JSON it got; tests read it by arrival order.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Activity the plug-in is started from; every screen it opens is read from this activity's
	 * queue.
	 */
	private Activity host;

	@After
	public void unpaid() {
		IabHelper.setPaidForTesting(false);
		// Both flags are static, so a paid setting would otherwise carry into the next test.
		MyCardSDK.setPaidForTesting(false);
	}

	/** The framework's main activity is created: WydHost builds Passport_TaoMi(addr) and calls init(). */
	private ASynPassport start(String iswebpay) throws Exception {
		SdkTest.server();
		// Server base URL; MyCard's auth and trade URLs are built on it.
		String base = System.getProperty("torretix.server");
		// iswebpay "true" sends purchases to the browser web-pay URL; the other tests use "false"
		// for the in-app flows.
		JSONObject other = new JSONObject().put("iswebpay", iswebpay).put("webpayurl", "https://pay.example/web")
				.put("auth_url", base + "/mycard/auth").put("trade_Process_url", base + "/mycard/trade");
		String config = new JSONObject().put("SDKInitConfig", new JSONObject().put("AppKey", "app-key"))
				.put("SDKOtherConfig", other).toString();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		ASynPassport passport = WydHost.start(host, null, config, Passport_TaoMi.class, 42L, new PassportDelegate() {
			public void onLoginSuccess(String json) { calls.add("onLoginSuccess " + json); }
			public void onLoginFail(String json) { calls.add("onLoginFail " + json); }
			public void onLogoutSuccess(String json) { calls.add("onLogoutSuccess " + json); }
			public void onProductPurchaseFail(String json) { calls.add("onProductPurchaseFail " + json); }
			public void onCompleteTransaction(String json) { calls.add("onCompleteTransaction " + json); }
		});
		// Runs what init posted to the main looper before the test calls the passport.
		idle();
		return passport;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity started (by anyone), built and set up as Android would. */
	private <T extends Activity> T next(Class<T> type) {
		// The started-activity queue is the application's, so starts made by SDK screens also show
		// up on host's shadow.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The last activity of a FORWARD_RESULT chain ends: its result reaches the caller's request. */
	private static void deliver(Activity caller, IntentForResult request, Activity last) {
		shadowOf(caller).receiveResult(request.intent, shadowOf(last).getResultCode(), shadowOf(last).getResultIntent());
	}

	private static IntentForResult request(Activity caller) {
		// Pops the caller's start-for-result record; its intent and requestCode identify the
		// request.
		return shadowOf(caller).getNextStartedActivityForResult();
	}

	/** The player logs in on the SDK's screens: cocos2d.MainActivity -> LoginActivity -> MemberLoginActivity. */
	private void loginForm(String account, String password) throws Exception {
		MainActivity cocos = next(MainActivity.class);
		IntentForResult request = request(cocos);
		final LoginActivity login = next(LoginActivity.class);
		// LoginActivity finishes by itself after opening the account form.
		SdkTest.waitFor(() -> login.isFinishing());
		final MemberLoginActivity form = next(MemberLoginActivity.class);
		((EditText) form.findViewById(SdkTest.id("com_torretix_member_Account"))).setText(account);
		((EditText) form.findViewById(SdkTest.id("com_torretix_member_Pwd"))).setText(password);
		form.findViewById(SdkTest.id("member_login_btn")).performClick();
		SdkTest.waitFor(() -> form.isFinishing());
		// The form's result goes to the cocos2d activity that asked for it, which reports to the
		// delegate.
		deliver(cocos, request, form);
	}

	@Test
	public void loginLogoutAndABackedOutLogin() throws Exception {
		ASynPassport passport = start("false");
		assertTrue(passport.login(""));
		idle();
		loginForm("player1", "secret1");
		// The first callback is onLoginSuccess; its JSON follows the name and a space.
		JSONObject ok = new JSONObject(calls.get(0).substring("onLoginSuccess ".length()));
		String uid = Util.getUserId(SdkTest.app());
		assertEquals("success", ok.getString("return"));
		assertEquals(uid, ok.getString("uid"));
		assertEquals("player1", ok.getString("nickname"));
		assertEquals("1758play_", ok.getString("prefix"));
		assertEquals(uid, passport.getLoginUin());

		// Logout opens a cocos2d activity that finishes at once, then reports onLogoutSuccess with
		// an empty body and clears the uin.
		assertTrue(passport.logout(""));
		idle();
		assertTrue(next(MainActivity.class).isFinishing());
		assertEquals("onLogoutSuccess ", calls.get(1));
		assertEquals("", passport.getLoginUin());

		passport.login("");
		idle();
		MainActivity cocos = next(MainActivity.class);
		IntentForResult request = request(cocos);
		// A cancelled result with no intent is reported as onLoginFail with {"return":"fail"}.
		shadowOf(cocos).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("onLoginFail {\"return\":\"fail\"}", calls.get(2));
	}

	@Test
	public void othersOpensInviteCentreAndAsksForAchievements() throws Exception {
		ASynPassport passport = start("false");
		// The invite centre opens for a saved login, and stays open.
		SdkTest.saveLogin(GameServer.addAccount("wyd2", "pw2"));
		passport.others("{\"funcode\":\"userInvite\"}");
		assertFalse(next(MemberInviteActivity.class).isFinishing());

		// The level is passed on as an achievement: exactly one cocos2d start, with type 5 and the
		// achievement name.
		passport.others("{\"funcode\":\"playerLevelAndFighting\",\"level\":\"achievement_first_login\",\"fighting\":\"\"}");
		Intent ask = shadowOf(host).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(5, ask.getIntExtra("type", 0));
		assertEquals("achievement_first_login", ask.getStringExtra("achievements_name"));
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	/** cocos2d.MainActivity -> GooglePurchaseActivity -> GoogleBillingActivity, the result back to MainActivity. */
	private void googleChain() throws Exception {
		MainActivity cocos = next(MainActivity.class);
		IntentForResult request = request(cocos);
		// GooglePurchaseActivity checks the login and finishes after forwarding to
		// GoogleBillingActivity.
		final GooglePurchaseActivity check = next(GooglePurchaseActivity.class);
		SdkTest.waitFor(() -> check.isFinishing());
		final GoogleBillingActivity billing = next(GoogleBillingActivity.class);
		SdkTest.waitFor(() -> billing.isFinishing());
		deliver(cocos, request, billing);
	}

	@Test
	public void googlePlayPurchaseUnpaidThenPaid() throws Exception {
		ASynPassport passport = start("false");
		int uid = GameServer.addAccount("wyd3", "pw3");
		SdkTest.saveLogin(uid);
		// payPointId is the sku bought and orderid the game's order id.
		String buy = "{\"isGooglePlay\":\"true\",\"orderid\":\"G-1\",\"payPointId\":\"gem_100\"}";
		passport.startPurchase(buy);
		googleChain();
		// Unpaid: onProductPurchaseFail with an empty body.
		assertEquals("onProductPurchaseFail ", calls.get(0));

		IabHelper.setPaidForTesting(true);
		passport.startPurchase(buy);
		googleChain();
		JSONObject trade = GameServer.trades().get(0);
		assertTrue(trade.getBoolean("confirmed"));
		assertEquals("gem_100", trade.getString("sku"));
		// param1 to param3 carry the uid, the server's trade id and the game order id.
		JSONObject done = new JSONObject(calls.get(1).substring("onCompleteTransaction ".length()));
		assertEquals(String.valueOf(uid), done.getString("param1"));
		assertEquals(trade.getString("tradeid"), done.getString("param2"));
		assertEquals("G-1", done.getString("param3"));

		// An empty payPointId starts nothing and calls no delegate.
		passport.startPurchase("{\"isGooglePlay\":\"true\",\"orderid\":\"G-2\",\"payPointId\":\"\"}");
		assertNull(shadowOf(host).getNextStartedActivity());
		assertEquals(2, calls.size());
	}

	@Test
	public void webPayOpensBrowserWithSignedUrl() throws Exception {
		ASynPassport passport = start("true");
		// Stores role and server ids, which the web-pay URL carries as user_id and server_id.
		passport.others("{\"funcode\":\"playerInfo\",\"player\":{\"roleId\":\"r7\",\"serverId\":\"s2\"}}");
		passport.startPurchase("{\"isGooglePlay\":\"false\"}");
		Intent web = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		Uri u = web.getData();
		assertEquals("https://pay.example/web", u.buildUpon().clearQuery().build().toString());
		assertEquals("r7", u.getQueryParameter("user_id"));
		assertEquals("s2", u.getQueryParameter("server_id"));
		assertEquals("37", u.getQueryParameter("product_id"));
		// SHA-1 over server id, role id, an empty part, product id, AppKey and the URL's own time;
		// with time 1000 the input is "s2r737app-key1000".
		byte[] sha = java.security.MessageDigest.getInstance("SHA-1")
				.digest(("s2" + "r7" + "" + "37" + "app-key" + u.getQueryParameter("time")).getBytes("UTF-8"));
		// The sign is 40 lowercase hex digits, zero-padded on the left.
		assertEquals(String.format("%040x", new java.math.BigInteger(1, sha)), u.getQueryParameter("sign"));
	}

	/** A MyCard purchase: auth_url, MyCard's pay screen, its result handed by the main activity to the delegates. */
	private JSONObject myCard(ASynPassport passport, int n) throws Exception {
		// Order R-n is matched against the n-th MyCard trade, so n counts calls from 0 within a
		// test.
		passport.startPurchase("{\"serverId\":\"s2\",\"playerId\":\"p9\",\"orderid\":\"R-" + n
				+ "\",\"productId\":\"37\",\"amount\":\"150\"}");
		// The auth code is fetched in the background; the pay screen is started for result only
		// after it arrives.
		SdkTest.waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
		IntentForResult pay = request(host);
		JSONObject trade = GameServer.myCardTrades().get(n);
		assertEquals(trade.getString("auth_code"), pay.intent.getStringExtra(PaySDKActivity.EXTRA_AUTH_CODE));
		assertEquals("R-" + n, trade.getString("char_id"));
		Activity screen = Robolectric.buildActivity(PaySDKActivity.class, pay.intent).setup().get();
		// The pay screen's result goes through WydDelegateManager with the request code, as the
		// framework's main activity would pass it on.
		WydDelegateManager.onActivityResult(pay.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return trade;
	}

	@Test
	public void myCardPaidPostsTradeUnpaidPostsNothing() throws Exception {
		ASynPassport passport = start("false");
		MyCardSDK.setPaidForTesting(true);
		myCard(passport, 0);
		// A paid result posts to trade_Process_url; the server marks the trade processed with the
		// player id.
		SdkTest.waitFor(() -> GameServer.myCardTrades().get(0).optBoolean("processed"));
		assertEquals("p9", GameServer.myCardTrades().get(0).getString("user_id"));

		MyCardSDK.setPaidForTesting(false);
		myCard(passport, 1);
		int posts = 0;
		// One post across both purchases, so the unpaid one posted nothing; MyCard results call no
		// delegate.
		for (String r : GameServer.requests()) if (r.equals("/mycard/trade")) posts++;
		assertEquals(1, posts);
		assertFalse(GameServer.myCardTrades().get(1).getBoolean("processed"));
		assertTrue(calls.isEmpty());
	}

	@Test
	public void resumeStartsAndPauseStopsMemberMenu() throws Exception {
		start("false");
		// onResume starts MemberCenterService from host, and onPause stops it.
		WydDelegateManager.onResume();
		assertEquals(MemberCenterService.class.getName(), shadowOf(host).getNextStartedService().getComponent().getClassName());
		WydDelegateManager.onPause();
		assertEquals(MemberCenterService.class.getName(), shadowOf(host).getNextStoppedService().getComponent().getClassName());
	}
}
