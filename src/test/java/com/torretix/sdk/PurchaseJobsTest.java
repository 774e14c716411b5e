/*
 * Robolectric tests drive purchases end to end against GameServer. A game entry point (Unity
 * MainActivity, or JniHelper with its cocos2d bridge) starts PurchaseActivity for result, and
 * PurchaseActivity forwards through the payment menu to a method screen, then to a WebViewActivity
 * or GoogleBillingActivity. Each screen is started with FORWARD_RESULT, so the tests pull each
 * next intent off the shadow queue and build it by hand. They then hand the last screen's result
 * back to the original caller with deliver, and check what reached Unity's sent messages or the
 * listener's calls list. Each test starts on a freshly reset server and the stock catalogue, with
 * a saved login for one new account.
 */
package com.torretix.sdk;

import static com.torretix.sdk.SdkTest.id;
import static com.torretix.sdk.SdkTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torretix.sdk.cocos2d.GooglePaymentListener;
import com.torretix.sdk.cocos2d.JniHelper;
import com.torretix.sdk.cocos2d.PaymentListener;
import com.torretix.sdk.unity.MainActivity;
import com.torretix.sdk.utils.IabHelper;
import com.torretix.sdk.utils.Util;
import com.torretix.stubs.server.GameServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Purchases from the game: payment menu, in-game / MyCard / MOL pages, Google billing, results to Unity and cocos2d. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
	/**
	 * Records each PaymentListener callback as text, "ok userId tradeSeq" or "faild", so a test
	 * can compare the whole list with one string.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Server id of the account made in setUp; it appears in expected URLs and expected callbacks,
	 * and is the id in the saved login.
	 */
	private int uid;

	@Before
	public void setUp() throws Exception {
		// The reset inside catalogue comes before addAccount, so the account is created on the
		// server state the test then uses.
		catalogue();
		// Clears Unity messages left by an earlier test, so lastUnity reads only this test's.
		UnityPlayer.clearSentMessages();
		uid = GameServer.addAccount("buyer1", "secret01");
		// Writes the otp,aid,uid,hash record that PurchaseActivity and GooglePurchaseActivity
		// check before opening any payment screen.
		SdkTest.saveLogin(uid);
	}

	@After
	public void tearDown() {
		// The paid flag is static, so a test that set it true would otherwise leave later Google
		// purchases paid.
		IabHelper.setPaidForTesting(false);
		UnityPlayer.clearSentMessages();
		// Clears the temp catalogue path before the final reset.
		System.clearProperty("torretix.catalogue");
		SdkTest.server();
	}

	/** Restarts the server on the catalogue with these (regex, replacement) edits. */
	private static void catalogue(String... edits) throws Exception {
		// Always starts from the stock file, read as UTF-8 relative to the working directory, so
		// edits from an earlier call never pile up.
		String text = new String(Files.readAllBytes(new File("stubs/catalogue.json").toPath()), "UTF-8");
		// Edits come in pairs, a regex then its replacement, applied in order with replaceAll. For
		// example ("top-up,1,1", "top-up,1,0") rewrites every match. An odd count throws
		// ArrayIndexOutOfBoundsException on the last pattern.
		for (int i = 0; i < edits.length; i += 2) {
			text = text.replaceAll(edits[i], edits[i + 1]);
		}
		// A fresh temp file per call, deleted when the JVM exits, so the stock catalogue is never
		// overwritten.
		File cat = File.createTempFile("catalogue", ".json");
		cat.deleteOnExit();
		Files.write(cat.toPath(), text.getBytes("UTF-8"));
		// Set before the reset, so the restarted server is given the edited file.
		System.setProperty("torretix.catalogue", cat.getPath());
		SdkTest.server();
	}

	/** The activity {@code from} started next (with FORWARD_RESULT), built from that intent. */
	private static <T extends Activity> T next(final Activity from, Class<T> cls) throws Exception {
		// Robolectric only queues started activities, so this idles the main looper until the
		// screen's background work has queued one, failing after ten seconds.
		SdkTest.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		// get consumes the intent, unlike peek, so the next call sees the following start.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// FORWARD_RESULT lets the final screen's result reach the original caller, which deliver
		// later imitates.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// Builds the screen through create, start and resume with that very intent, so its extras
		// arrive as Android would pass them.
		return start(cls, i);
	}

	/** The intent the caller started for result (the started-activity queue is the application's). */
	private static Intent request(Activity caller) {
		// The same start also sits in the plain started-activity queue; dropping it stops a later
		// next from finding it before the screen it wants.
		shadowOf(caller).getNextStartedActivity();
		return shadowOf(caller).getNextStartedActivityForResult().intent;
	}

	/** The payment menu reached through PurchaseActivity, once its fac info has loaded. */
	private static MemberPurchaseActivity menu(Intent request) throws Exception {
		// PurchaseActivity checks the saved login and forwards to the menu. Waiting for the fac
		// name means the fac info, which also decides which methods are shown, has arrived before
		// any click.
		final MemberPurchaseActivity m = next(start(PurchaseActivity.class, request), MemberPurchaseActivity.class);
		SdkTest.waitFor(() -> "Star Harbor".equals(text(m, "member_purchase_facName")));
		return m;
	}

	private static String text(Activity a, String name) {
		// Throws NullPointerException when the activity has no view with that id.
		return ((TextView) a.findViewById(id(name))).getText().toString();
	}

	/** The image of the spinner's chosen row, after the 100 ms for which Volley's ImageLoader holds a loaded image. */
	private static Drawable image(Spinner s, String name) {
		// Advances the main looper's clock by 100 ms so the loader's delayed delivery into the row
		// runs; a plain idle would leave it pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Null until the image has been delivered into the selected row, which is what waitFor
		// polls for.
		return ((ImageView) s.getSelectedView().findViewById(id(name))).getDrawable();
	}

	private static void click(Activity a, String... names) {
		// Clicks in argument order, so radio choices are made before the next button that
		// validates them.
		for (String n : names) {
			a.findViewById(id(n)).performClick();
		}
	}

	/** Follows the page's link with this id as the WebView would; returns the link. */
	private static String follow(WebViewActivity web, String linkId) throws Exception {
		WebView wv = (WebView) web.findViewById(id("com_torretix_sdk_webview_web"));
		// Robolectric's WebView renders nothing, so the page at its last loaded URL is fetched
		// directly to find the link.
		String html = Util.getJson(shadowOf(wv).getLastLoadedUrl());
		// Needs id before href with one space between them; otherwise the assertTrue fails and
		// prints the page.
		Matcher m = Pattern.compile("id=\"" + linkId + "\" href=\"([^\"]+)\"").matcher(html);
		assertTrue(html, m.find());
		// Undoes HTML escaping in the attribute, e.g. Done?ReturnMsgNo=1&amp;tradeSeq=T3 becomes
		// Done?ReturnMsgNo=1&tradeSeq=T3.
		String link = m.group(1).replace("&amp;", "&");
		// Hands the link to the screen's own WebViewClient, as a tap would; the screen must finish
		// and take its result from the link.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link);
		assertTrue(web.isFinishing());
		return link;
	}

	/** Android hands the last screen's result to the original caller (FORWARD_RESULT). */
	private static void deliver(Activity caller, Intent request, Activity last) {
		// Feeds the last screen's result code and intent into the caller's onActivityResult for
		// the original request, as Android does at the end of a FORWARD_RESULT chain.
		shadowOf(caller).receiveResult(request, shadowOf(last).getResultCode(), shadowOf(last).getResultIntent());
	}

	private static String lastUnity() {
		// Returns the second element of the latest message, such as PurchaseOk or PurchaseFaild,
		// after checking it went to Main Camera; an empty list throws.
		List<String[]> m = UnityPlayer.getSentMessages();
		assertEquals("Main Camera", m.get(m.size() - 1)[0]);
		return m.get(m.size() - 1)[1];
	}

	private PaymentListener paymentListener() {
		return new PaymentListener() {
			public void cocoPaymentSuccess(String userId, String tradeSeq) {
				calls.add("ok " + userId + " " + tradeSeq);
			}

			public void cocoPaymentFaild() {
				calls.add("faild");
			}
		};
	}

	@Test
	public void unityPurchaseInGamePageGivesPurchaseOk() throws Exception {
		MainActivity game = start(MainActivity.class, new Intent());
		game.doPurchase("order-7");
		Intent request = request(game);
		MemberPurchaseActivity m = menu(request);
		// In-game payment plus a region; the validation test shows the menu refuses in-game
		// without one.
		click(m, "member_purchase_ingame", "member_purchase_tw", "member_purchase_next");

		WebViewActivity web = next(m, WebViewActivity.class);
		String page = shadowOf((WebView) web.findViewById(id("com_torretix_sdk_webview_web"))).getLastLoadedUrl();
		// The page URL carries facId 7001 and the buyer's uid as facMemId, with authCode and hash
		// made of word characters.
		assertTrue(page, page.matches(".*/pay/InGame\\?authCode=\\w+&facId=7001&facMemId=" + uid + "&hash=\\w+"));
		String link = follow(web, "pay");
		// A Done link carrying ReturnMsgNo=1 and a tradeSeq of T plus digits is what the screen
		// turns into its result.
		assertTrue(link, link.matches(".*/pay/Done\\?ReturnMsgNo=1&tradeSeq=T\\d+"));
		assertEquals(1, shadowOf(web).getResultIntent().getIntExtra("ReturnMsgNo", 0));
		// The tradeSeq extra must be the link text after "tradeSeq=", whose nine characters are
		// skipped past indexOf.
		assertEquals(link.substring(link.indexOf("tradeSeq=") + 9), shadowOf(web).getResultIntent().getStringExtra("E758_tradeSeq"));
		deliver(game, request, web);
		assertEquals("PurchaseOk", lastUnity());
	}

	@Test
	public void cocosPurchaseMyCardBillingGivesTradeSeq() throws Exception {
		Activity host = start(Activity.class, new Intent());
		// The bridge started here in turn starts PurchaseActivity for result, which request then
		// reads from the bridge.
		JniHelper.payment(host, "order-8", paymentListener());
		com.torretix.sdk.cocos2d.MainActivity bridge = SdkTest.cocosBridge(host);
		Intent request = request(bridge);
		MemberPurchaseActivity m = menu(request);
		click(m, "member_purchase_micropayment", "member_purchase_hk", "member_purchase_tw", "member_purchase_next");

		final MemberBillingActivity b = next(m, MemberBillingActivity.class);
		// The payment list loaded for the default product has two entries before any product is
		// chosen.
		SdkTest.waitFor(() -> b._pyList != null && b._pyList.size() == 2);
		final Spinner prd = (Spinner) b.findViewById(id("member_billing_prdspinner"));
		prd.setSelection(2, false); // 3290: the big-amount notice, whose detail page the user comes back from
		// Choosing a product reloads _pyList; a first entry priced 3290 shows the reload for row 2
		// has arrived.
		SdkTest.waitFor(() -> b._pyList.get(0).Price == 3290);
		// Pressing the positive button of each shown support AlertDialog is how the big-amount
		// notice opens its detail page.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof android.support.v7.app.AlertDialog) ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		SdkTest.waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);
		// Only the detail page's intent is checked; the page itself is never built.
		assertEquals(WebViewActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		// The covering detail page pauses the billing screen; it must not finish, so the user
		// returns to the same choices.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(b);
		assertFalse(b.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(b);
		prd.setSelection(1, false); // Robolectric's setSelection(1) calls the listener once more than Android does
		// Price 500 for row 1 matches price=500 in the Billing URL below.
		SdkTest.waitFor(() -> b._pyList.get(0).Price == 500);
		final Spinner srv = (Spinner) b.findViewById(id("member_billing_srvspinner"));
		// The chosen method's service id goes into the Billing URL as serviceid.
		srv.setSelection(1);
		// Both row images being set means image loading for the chosen rows is done before next is
		// pressed.
		SdkTest.waitFor(() -> image(prd, "com_torretix_sdk_products_ProductImg") != null
				&& image(srv, "com_torretix_sdk_payments_PaymentImg") != null);
		click(b, "member_billing_next");

		WebViewActivity web = next(b, WebViewActivity.class);
		assertTrue(shadowOf((WebView) web.findViewById(id("com_torretix_sdk_webview_web"))).getLastLoadedUrl()
				.contains("/pay/Billing?serviceid=SRV-TEL&product=2001&userid=" + uid + "&price=500&item=2001&facextra=order-8"));
		String link = follow(web, "pay");
		deliver(bridge, request, web);
		// Exactly one success with the buyer's uid and the tradeSeq from the Done link.
		assertEquals("[ok " + uid + " " + link.substring(link.indexOf("tradeSeq=") + 9) + "]", calls.toString());
	}

	@Test
	public void menuMolPageClosedGivesPurchaseFaild() throws Exception {
		MainActivity game = start(MainActivity.class, new Intent());
		// The order text holds a space, '&' and '+', which have meaning inside a query string.
		game.doPurchase("order 9&gift=1+1");
		Intent request = request(game);
		MemberPurchaseActivity m = menu(request);
		click(m, "member_purchase_mol", "member_purchase_next");

		final MemberMolActivity mol = next(m, MemberMolActivity.class);
		// _pList becomes non-null once the product list has loaded.
		SdkTest.waitFor(() -> mol._pList != null);
		((Spinner) mol.findViewById(id("member_mol_prdspinner"))).setSelection(2); // 3290: the big-amount notice
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SdkTest.waitFor(() -> shadowOf(mol).peekNextStartedActivity() != null);
		assertEquals(WebViewActivity.class.getName(), shadowOf(mol).getNextStartedActivity().getComponent().getClassName());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(mol); // the detail page covers it
		assertFalse(mol.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(mol);
		((Spinner) mol.findViewById(id("member_mol_prdspinner"))).setSelection(0);
		// The MOL URL below expects amount 150 for row 0.
		click(mol, "member_mol_next");
		WebViewActivity web = next(mol, WebViewActivity.class);
		assertTrue(shadowOf((WebView) web.findViewById(id("com_torretix_sdk_webview_web"))).getLastLoadedUrl()
				.matches(".*/pay/Mol\\?tradeSeq=T\\d+&amount=150"));
		// Backing out without a Done link leaves RESULT_CANCELED, which reaches Unity as
		// PurchaseFaild.
		web.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
		deliver(game, request, web);
		assertEquals("PurchaseFaild", lastUnity());
	}

	@Test
	public void paymentScreensLeftWhileProductsFailShowNoDialogOnTheClosedScreen() throws Exception {
		// The regex matches "products", "Products", "googleproducts" and "googleProducts" in
		// quotes.
		catalogue("\"(google)?[pP]roducts\"", "\"none\""); // the product lists answer a server error
		for (Class<? extends Activity> screen : Arrays.asList(MemberGoogleActivity.class, MemberMolActivity.class, MemberBillingActivity.class)) {
			// The latch keeps AsyncTask's serial executor busy, so the screen's two list tasks
			// queue behind it and cannot end before the pause.
			final CountDownLatch held = new CountDownLatch(1);
			final boolean[] loaded = {false};
			AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { held.await(); } catch (InterruptedException e) { } });
			// After setup then pause, the screen must be finishing while both lists are still
			// loading.
			assertTrue(Robolectric.buildActivity(screen, new Intent().putExtra("facExtra", "x")).setup().pause().get().isFinishing());
			AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded[0] = true); // runs after the screen's two tasks
			held.countDown(); // Home was pressed while both lists were loading
			// The marker has run, so on the serial executor both list tasks have already failed
			// and posted back.
			SdkTest.waitFor(() -> loaded[0]);
			// Runs what the failed tasks posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			// The newest dialog is still a progress dialog, so no error dialog appeared on the
			// finished screen.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		}
	}

	@Test
	public void menuGoogleListsProductsAndBillingConfirmsTrade() throws Exception {
		// Makes Google billing succeed as paid.
		IabHelper.setPaidForTesting(true);
		Activity host = start(Activity.class, new Intent());
		JniHelper.payment(host, "order-10", paymentListener());
		com.torretix.sdk.cocos2d.MainActivity bridge = SdkTest.cocosBridge(host);
		Intent request = request(bridge);
		MemberPurchaseActivity m = menu(request);
		click(m, "member_purchase_google", "member_purchase_next");

		final MemberGoogleActivity g = next(m, MemberGoogleActivity.class);
		SdkTest.waitFor(() -> g._pList != null);
		((Spinner) g.findViewById(id("member_google_prdspinner"))).setSelection(1);
		click(g, "member_google_next");
		final GoogleBillingActivity billing = next(g, GoogleBillingActivity.class);
		// GoogleBillingActivity finishes on its own once the trade is recorded.
		SdkTest.waitFor(() -> billing.isFinishing());
		JSONObject trade = GameServer.trades().get(0);
		// Row 1 of the Google product list is this sku.
		assertEquals("com.example.points.150", trade.getString("sku"));
		assertTrue(trade.getBoolean("confirmed"));
		deliver(bridge, request, billing);
		assertEquals("[ok " + uid + " " + trade.getString("tradeid") + "]", calls.toString());
	}

	@Test
	public void unityGooglePurchaseUnpaidGivesPurchaseFaild() throws Exception {
		MainActivity game = start(MainActivity.class, new Intent());
		game.doGooglePurchase("com.example.points.30");
		Intent request = request(game);
		// Google purchases skip the menu: GooglePurchaseActivity forwards straight to
		// GoogleBillingActivity.
		final GoogleBillingActivity billing = next(start(GooglePurchaseActivity.class, request), GoogleBillingActivity.class);
		SdkTest.waitFor(() -> billing.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).getResultCode());
		// Unpaid billing records no trade.
		assertTrue(GameServer.trades().isEmpty());
		deliver(game, request, billing);
		assertEquals("PurchaseFaild", lastUnity());
	}

	@Test
	public void cocosGooglePurchasePaidGivesTradeAndGameOrderIds() throws Exception {
		IabHelper.setPaidForTesting(true);
		Activity host = start(Activity.class, new Intent());
		JniHelper.googlepayment(host, "com.example.points.30", "ORD-42", new GooglePaymentListener() {
			public void cocoPaymentSuccess(String userId, String orderId, String googleOrderId) {
				calls.add("ok " + userId + " " + orderId + " " + googleOrderId);
			}

			public void cocoPaymentFaild() {
				calls.add("faild");
			}
		});
		com.torretix.sdk.cocos2d.MainActivity bridge = SdkTest.cocosBridge(host);
		Intent request = request(bridge);
		final GoogleBillingActivity billing = next(start(GooglePurchaseActivity.class, request), GoogleBillingActivity.class);
		SdkTest.waitFor(() -> billing.isFinishing());

		JSONObject trade = GameServer.trades().get(0);
		assertEquals("ORD-42", trade.getString("gOrdId"));
		assertTrue(trade.getBoolean("confirmed"));
		// The stored receipt begins with "GPA.".
		assertTrue(trade.getString("receipt").startsWith("GPA."));
		deliver(bridge, request, billing);
		// The game order id passed to googlepayment comes back as the third callback value.
		assertEquals("[ok " + uid + " " + trade.getString("tradeid") + " ORD-42]", calls.toString());
	}

	@Test
	public void purchaseNeedsAValidSavedLogin() throws Exception {
		MainActivity game = start(MainActivity.class, new Intent());
		// An empty login record makes PurchaseActivity finish with ReturnMsgNo -2 and "invalid
		// user" before any menu.
		Util.setPString(SdkTest.app(), "user_info", "");
		game.doPurchase("order-11");
		Intent request = request(game);
		final PurchaseActivity p = start(PurchaseActivity.class, request);
		SdkTest.waitFor(() -> p.isFinishing());
		assertEquals(-2, shadowOf(p).getResultIntent().getIntExtra("ReturnMsgNo", 0));
		assertEquals("invalid user", shadowOf(p).getResultIntent().getStringExtra("ReturnMsg"));
		deliver(game, request, p);
		assertEquals("PurchaseFaild", lastUnity());

		SdkTest.saveLogin(uid);
		String rec = Util.getPString(SdkTest.app(), "user_info");
		// Keeps otp,aid,uid and swaps the hash after the last comma, e.g. "o,a,5,ab12" becomes
		// "o,a,5,bad".
		Util.setPString(SdkTest.app(), "user_info", rec.substring(0, rec.lastIndexOf(',')) + ",bad");
		game.doGooglePurchase("com.example.points.30");
		request = request(game);
		final GooglePurchaseActivity gp = start(GooglePurchaseActivity.class, request);
		SdkTest.waitFor(() -> gp.isFinishing());
		assertEquals(-3, shadowOf(gp).getResultIntent().getIntExtra("ReturnMsgNo", 0));
		// A bad hash gives -3, and GooglePurchaseActivity starts no billing screen.
		assertEquals(null, shadowOf(gp).peekNextStartedActivity());
		deliver(game, request, gp);
		assertEquals("PurchaseFaild", lastUnity());
	}

	@Test
	public void menuChecksChoiceAndRegionAndHidesMethodsByFacInfo() throws Exception {
		// No game caller; only the menu is examined.
		Intent request = new Intent(SdkTest.app(), PurchaseActivity.class).putExtra("facExtra", "x");
		MemberPurchaseActivity m = menu(request);
		String required = SdkTest.str("error_field_required");
		// With nothing chosen, next puts the required error on the micropayment button.
		click(m, "member_purchase_next");
		assertEquals(required, ((RadioButton) m.findViewById(id("member_purchase_micropayment"))).getError().toString());
		// With in-game chosen but no region, the error moves to the TW button and no screen
		// starts.
		click(m, "member_purchase_ingame", "member_purchase_next");
		assertEquals(required, ((RadioButton) m.findViewById(id("member_purchase_tw"))).getError().toString());
		assertEquals(null, shadowOf(m).peekNextStartedActivity());

		catalogue("top-up,1,1", "top-up,1,0"); // fac info: Google on, MyCard off
		// Rebuilt on the reset server, so the edited fac info applies.
		m = menu(request);
		assertEquals(View.VISIBLE, m.findViewById(id("member_purchase_google")).getVisibility());
		// Each of these three methods must be GONE; the assertion message names the failing one.
		for (String n : new String[] { "member_purchase_ingame", "member_purchase_micropayment", "member_purchase_mol" }) {
			assertEquals(n, View.GONE, m.findViewById(id(n)).getVisibility());
		}
	}

	@Test
	public void webPageCloseButtonAndEndUrl() throws Exception {
		Intent i = new Intent(SdkTest.app(), WebViewActivity.class).putExtra("1758sdk_url", Settings.MEMBER_FB_SHARE_URL);
		WebViewActivity web = start(WebViewActivity.class, new Intent(i).putExtra("showClose", true));
		// The close button finishes with RESULT_CANCELED.
		click(web, "com_torretix_sdk_webview_close");
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());

		web = start(WebViewActivity.class, i);
		assertEquals(View.GONE, web.findViewById(id("com_torretix_sdk_webview_close")).getVisibility());
		WebView wv = (WebView) web.findViewById(id("com_torretix_sdk_webview_web"));
		// A page starting at a /pay/Done URL finishes with RESULT_OK and its ReturnMsgNo and
		// tradeSeq, here -1 and T5.
		shadowOf(wv).getWebViewClient().onPageStarted(wv, Settings.SERVER + "/pay/Done?ReturnMsgNo=-1&tradeSeq=T5", null);
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals(-1, shadowOf(web).getResultIntent().getIntExtra("ReturnMsgNo", 0));
		assertEquals("T5", shadowOf(web).getResultIntent().getStringExtra("E758_tradeSeq"));
	}
}
