/*
 * Checks the SDK's Google Play Games bridge, its in-game web dialog and the install-referrer
 * broadcast, using fakes for Games and the campaign receiver. Game requests go through JniHelper,
 * which starts cocos2d.MainActivity; each test builds that activity from the started intent and
 * expects it to do its job and finish. The fakes and the web dialog singleton hold static state,
 * so an @After method clears them after each test, and the install-referrer test clears the
 * receiver's list itself before and after.
 */
package com.torretix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.torretix.sdk.cocos2d.JniHelper;
import com.torretix.sdk.cocos2d.MainActivity;
import com.torretix.sdk.utils.MemberCenterService;
import com.torretix.sdk.utils.Util;
import com.torretix.stubs.server.GameServer;
import com.valtano.webview.WydWebView;
import com.valtano.webview.WydWebViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Play Games through cocos2d.MainActivity, the web dialog, the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesWebDialogTest {
	/**
	 * Collects callback events. JUnit creates a new instance for each test, so each test starts
	 * with an empty log.
	 */
	private final List<String> log = new ArrayList<String>();

	@After
	public void forget() {
		// Unlocked achievements, submitted scores and the close listener are static, so they are
		// reset here to keep one test from seeing another's.
		Games.Achievements.clearUnlocked();
		Games.Leaderboards.clearScores();
		WydWebView.getInstance().setCloseListener(null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks that the intent targets cocos2d.MainActivity, builds it, and idles the main looper so
	 * work it posted has run.
	 */
	private static MainActivity cocos(Intent intent) {
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return a;
	}

	private static Activity game() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A logged-in player on a device with a Google account; with google, the login was a Google one. */
	private static Activity loggedIn(boolean google) throws Exception {
		SdkTest.server();
		SdkTest.saveLogin(GameServer.addAccount("g5", "pw5"));
		// An empty string is stored when the login was not a Google one.
		Util.setPString(SdkTest.app(), "isGoogleLogin", google ? "1" : "");
		shadowOf(AccountManager.get(SdkTest.app())).addAccount(new Account("g5@gmail.example", "com.google"));
		return game();
	}

	@Test
	public void playGamesWithGoogleLoginUnlocksSubmitsAndMenuShowsLeaderboard() throws Exception {
		Activity game = loggedIn(true);
		// The unlock goes through a started cocos activity, which must finish after unlocking the
		// achievement and toasting its message.
		JniHelper.achievements(game, "achievement_first_login");
		assertTrue(cocos(shadowOf(game).getNextStartedActivity()).isFinishing());
		assertEquals(Arrays.asList(SdkTest.str("achievement_first_login")), Games.Achievements.getUnlockedIds());
		assertEquals(SdkTest.str("achievement_first_login_msg"), ShadowToast.getTextOfLatestToast());

		JniHelper.submitScore(game, 1200);
		assertTrue(cocos(shadowOf(game).getNextStartedActivity()).isFinishing());
		// The score reaches the leaderboard as the long 1200.
		assertEquals(Arrays.asList(1200L), Games.Leaderboards.getSubmittedScores(SdkTest.str("leaderboard_firePower")));

		MemberCenterService menu = Robolectric.setupService(MemberCenterService.class);
		View b7 = null;
		// Searches every window the service added for button 7; the last window holding it wins.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(menu.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (v.findViewById(SdkTest.id("com_torretix_sdk_menu_b7")) != null) b7 = v.findViewById(SdkTest.id("com_torretix_sdk_menu_b7"));
		assertEquals(View.VISIBLE, b7.getVisibility());
		b7.performClick();
		// Tapping button 7 starts the cocos activity, which must ask for the leaderboard view for
		// a result and then finish.
		MainActivity board = cocos(shadowOf(game).getNextStartedActivity());
		Intent shown = shadowOf(board).getNextStartedActivityForResult().intent;
		assertEquals(Leaderboards.ACTION_VIEW_LEADERBOARD, shown.getAction());
		assertEquals(SdkTest.str("leaderboard_firePower"), shown.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
		assertTrue(board.isFinishing());
	}

	@Test
	public void playGamesWithoutGoogleLoginEachJustCloses() throws Exception {
		Activity game = loggedIn(false);
		JniHelper.achievements(game, "achievement_first_login");
		JniHelper.submitScore(game, 1200);
		// The two requests JniHelper started, plus a hand-built request with type 7, are replayed
		// in each pass.
		List<Intent> asks = new ArrayList<Intent>();
		asks.add(shadowOf(game).getNextStartedActivity());
		asks.add(shadowOf(game).getNextStartedActivity());
		asks.add(new Intent(game, MainActivity.class).putExtra("type", 7));
		for (Intent ask : asks) assertTrue(cocos(ask).isFinishing());
		// No request may start any further activity, unlock anything, submit a score or show a
		// toast.
		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(Games.Achievements.getUnlockedIds().isEmpty());
		assertTrue(Games.Leaderboards.getSubmittedScores(SdkTest.str("leaderboard_firePower")).isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());

		Util.setPString(SdkTest.app(), "isGoogleLogin", "1"); // a Google login, but no Google account on the device
		shadowOf(AccountManager.get(SdkTest.app())).removeAllAccounts();
		// Same requests again; with the Google flag set but no account on the device, each still
		// finishes and nothing is unlocked.
		for (Intent ask : asks) assertTrue(cocos(ask).isFinishing());
		assertTrue(Games.Achievements.getUnlockedIds().isEmpty());
	}

	/**
	 * Same depth-first search as in MemberCentreJobsTest; the unchecked cast holds because
	 * isInstance was checked first.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void webDialogPageWithCloseIconAndCloseCallsBack() {
		Activity game = game();
		WydWebView.getInstance().setCloseListener(new WydWebView.CloseListener() {
			public void onClose(String msg) { log.add("closed " + msg); }
		});
		String url = "https://event.example/notice";
		// Showing the dialog must load the URL with JavaScript on and show a close icon that has a
		// drawable.
		WydWebView.getInstance().show(game, url);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
		ImageView close = find(dialog.getWindow().getDecorView(), ImageView.class);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertNotNull(close.getDrawable());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// Starting a page shows a spinner dialog; finishing the page hides it and leaves the
		// WebView visible.
		client.onPageStarted(web, url, null);
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		client.onPageFinished(web, url);
		assertFalse(spinner.isShowing());
		assertEquals(View.VISIBLE, web.getVisibility());

		// The close tap must call the listener exactly once and dismiss the dialog.
		close.performClick();
		idle();
		assertEquals(Collections.singletonList("closed "), log);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void webDialogSmsLinkStartsSmsAppAndSslErrorAsks() {
		Activity game = game();
		new WydWebViewUtils(game, "https://event.example/").show();
		WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// An sms: link is handled by the client, not loaded, and starts the SMS app with the
		// number in the "address" extra.
		assertTrue(client.shouldOverrideUrlLoading(web, "sms:0912345678"));
		Intent sms = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("0912345678", sms.getStringExtra("address"));

		SslErrorHandler handler = new SslErrorHandler() {
			public void proceed() { log.add("proceed"); }
			public void cancel() { log.add("cancel"); }
		};
		// An expired certificate; the loop raises the same error twice and answers once with each
		// button, and each time the dialog must show the expired-certificate question and then
		// close.
		SslError error = new SslError(SslError.SSL_EXPIRED, new SslCertificate("event.example", "CA", new Date(0), new Date(0)), "https://event.example/");
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			client.onReceivedSslError(web, handler, error);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Certificate has expired. Do you want to continue anyway?", shadowOf(ask).getMessage().toString());
			ask.getButton(button).performClick();
			idle();
			assertFalse(ask.isShowing());
		}
		assertEquals(Arrays.asList("cancel", "cancel"), log);
	}

	@Test
	public void installReferrerReachesCampaignReceiver() {
		CampaignTrackingReceiver.clearReferrers();
		// The referrer broadcast must reach the campaign receiver with its referrer extra
		// unchanged.
		SdkTest.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=wyd"));
		idle();
		assertEquals(Collections.singletonList("utm_source=wyd"), CampaignTrackingReceiver.getReferrers());
		CampaignTrackingReceiver.clearReferrers();
	}
}
