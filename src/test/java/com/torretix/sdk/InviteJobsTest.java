/*
 * Drives the SDK's invite and sharing screens end to end against the stub GameServer, under
 * Robolectric. Each test logs in a fresh account in setUp, opens a centre the way a game bridge
 * would, and reads the result back from three places: the server's records (points, redemptions,
 * requests), the dialogs and clipboard, and the messages queued for UnityPlayer. Activity results
 * are passed back by hand with receiveResult, standing in for Android's result delivery. Most
 * helpers block through SdkTest.waitFor or idle the main looper, so assertions only run once the
 * asynchronous server answers have been applied.
 */
package com.torretix.sdk;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.torretix.sdk.SdkTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings.System;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.AppCall;
import com.facebook.internal.CallbackManagerImpl.RequestCodeOffset;
import com.facebook.internal.NativeProtocol;
import com.torretix.sdk.cocos2d.JniHelper;
import com.torretix.sdk.unity.MainActivity;
import com.torretix.sdk.utils.MemberCenterService;
import com.torretix.sdk.utils.Util;
import com.torretix.stubs.server.GameServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** Invite centres and sharing. */
@RunWith(RobolectricTestRunner.class)
public class InviteJobsTest {
	/**
	 * Id of the account created in setUp and saved as the current login; tests compare points,
	 * invite keys and share messages with it.
	 */
	private int uid;

	@Before
	public void setUp() throws Exception {
		SdkTest.server();
		// Messages queued for Unity persist across tests, so the list is emptied first; later
		// assertions then see only this test's messages.
		UnityPlayer.clearSentMessages();
		// A new account for each test starts with no points and no invite, which the zero-point
		// and not-yet-invited checks rely on.
		uid = GameServer.addAccount("player2", "secret2");
		SdkTest.saveLogin(uid);
		// a normal permission: granted on install (the Facebook dialogs check it)
		shadowOf((Application) SdkTest.app()).grantPermissions(Manifest.permission.INTERNET);
	}

	@After
	public void tearDown() {
		UnityPlayer.clearSentMessages();
		// A Facebook token set by likePrizesOpenOnceTheFanPageLikeIsChecked would otherwise leak
		// into later tests. The guard skips the call when the Facebook SDK was never initialised,
		// which is the case for most tests here.
		if (FacebookSdk.isInitialized()) AccessToken.setCurrentAccessToken(null);
	}

	private static void idle() {
		// Runs everything queued on the main looper, so work posted by a click or page change is
		// finished before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainActivity unity() {
		// Starts the Unity bridge with an empty intent; the do* methods then record the screen
		// they start for result on its shadow.
		return start(MainActivity.class, new Intent());
	}

	/** Selects a tab of an invite centre and returns its page. */
	private static <T extends Fragment> T page(MemberInviteActivity a, int n, Class<T> c) {
		((ViewPager) a.findViewById(SdkTest.id("com_torretix_sdk_invite_pager_view"))).setCurrentItem(n);
		// Idling lets the pager attach the selected page before the fragment list is searched.
		idle();
		// The manager may also hold neighbouring pages kept by the pager, so the first fragment of
		// the requested class is returned.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f)) return c.cast(f);
		throw new AssertionError("no page " + c.getSimpleName());
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T view(Fragment f, String name) {
		// The cast is unchecked: a wrong declared type shows up as a ClassCastException at the
		// caller's assignment.
		return (T) f.getView().findViewById(SdkTest.id(name));
	}

	private static GridView loaded(Fragment f, String name) throws InterruptedException {
		final GridView g = view(f, name);
		// The adapter is only set once the page's list data has arrived, so a non-null adapter
		// marks the load as done.
		SdkTest.waitFor(() -> g.getAdapter() != null);
		return g;
	}

	/** Waits for a dialog shown after the given one. */
	private static Dialog next(final Dialog before) throws InterruptedException {
		// Passing null accepts any dialog. Passing an earlier dialog makes the wait last until a
		// newer one is the latest.
		SdkTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d) {
		// Support and framework alert dialogs both put their text under android.R.id.message, so
		// one lookup covers both kinds.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	private static void press(Dialog d) {
		(d instanceof AlertDialog ? ((AlertDialog) d).getButton(BUTTON_POSITIVE)
				: ((android.app.AlertDialog) d).getButton(BUTTON_POSITIVE)).performClick();
		idle();
	}

	private static ClipboardManager clipboard() {
		return (ClipboardManager) SdkTest.app().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	private static String clip() {
		// Reads the first item of the primary clip; an empty clipboard would fail here with a
		// NullPointerException.
		return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
	}

	private static int requests(String path) {
		// Prefix match, so a path also counts requests that carry a query string; for example
		// "/api/Invite/IsInvited" matches "/api/Invite/IsInvited?uid=1".
		int n = 0;
		for (String r : GameServer.requests())
			if (r.startsWith(path)) n++;
		return n;
	}

	private static String code(int prizeId) throws Exception {
		// Returns the code of the first redemption of that prize. It throws if the prize was never
		// redeemed, so a missing redemption fails the test here.
		for (JSONObject r : GameServer.redemptions())
			if (r.getInt("PrizeId") == prizeId) return r.getString("Password");
		throw new AssertionError("prize " + prizeId + " not taken");
	}

	/** Facebook's answer to the pending dialog call, as FacebookActivity returns it (NativeProtocol). */
	private static Intent facebookAnswer(String gesture) {
		Bundle bridge = new Bundle(), results = new Bundle();
		// The action id must equal the pending AppCall's id so that Facebook's result handling
		// accepts the answer for the current call; without a pending call this line fails.
		bridge.putString(NativeProtocol.BRIDGE_ARG_ACTION_ID_STRING, AppCall.getCurrentPendingCall().getCallId().toString());
		// "post" answers as a completed dialog and "cancel" as a cancelled one; the share tests
		// depend on this difference.
		results.putString(NativeProtocol.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, gesture);
		results.putString("postId", "100_200");
		return new Intent().putExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, NativeProtocol.PROTOCOL_VERSION_20170417)
				.putExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS, bridge).putExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_RESULTS, results);
	}

	private static void autoRotate(int on) {
		// 1 turns screen auto-rotation on; the Facebook share button refuses to share while it is
		// off.
		System.putInt(SdkTest.app().getContentResolver(), System.ACCELEROMETER_ROTATION, on);
	}

	@Test
	public void doInviteOpensInviteCentre() throws Exception {
		// The second account's id is a valid key belonging to someone else, used once the player's
		// own key has been refused.
		int other = GameServer.addAccount("player3", "secret3");
		// With 5 points, redeeming the first prize leaves 2 (asserted below), so in the stub
		// catalogue that prize costs 3.
		GameServer.setPoints(uid, 5);
		MainActivity game = unity();
		game.doInvite();
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// Request code 7 is the one the Unity bridge uses for the invite centre.
		assertEquals(7, started.requestCode);
		MemberInviteActivity centre = start(MemberInviteActivity.class, started.intent);

		// prizes and points: redeeming spends points and shows the code, Copy copies it
		Fragment prizes = page(centre, 0, MemberInviteContentFragment.class);
		GridView grid = loaded(prizes, "com_torretix_sdk_prize_list");
		final TextView point = view(prizes, "com_torretix_sdk_user_point");
		SdkTest.waitFor(() -> point.getText().toString().contains("5"));
		assertEquals(2, grid.getAdapter().getCount());
		// Tapping a prize opens a confirmation, and confirming it redeems. The dialog that follows
		// shows the code, and its button copies the code.
		grid.performItemClick(null, 0, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		press(confirm);
		Dialog shown = next(confirm);
		assertTrue(text(shown).contains(code(101)));
		press(shown);
		assertEquals(code(101), clip());
		assertEquals(2, GameServer.account(uid).getInt("points"));

		// the own key and Share; the own key is refused, another user's key is sent
		Fragment rules = page(centre, 1, MemberInviteRuleFragment.class);
		assertEquals(String.valueOf(uid), ((TextView) view(rules, "com_torretix_sdk_invite_key")).getText().toString());
		view(rules, "com_torretix_sdk_invite_share").performClick();
		// Share launches a chooser, and the intent actually sent travels inside it as
		// EXTRA_INTENT.
		Intent share = shadowOf(centre).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(String.valueOf(uid)));
		// a player not yet invited sees the key input
		final View loading = view(rules, "com_torretix_sdk_invite_rules_loading");
		// The page checks with the server whether the player was already invited; one request,
		// with the spinner gone, means that answer has been applied.
		SdkTest.waitFor(() -> requests("/api/Invite/IsInvited") == 1 && loading.getVisibility() == View.GONE);
		EditText key = view(rules, "com_torretix_sdk_sending_invite_key");
		assertEquals(View.VISIBLE, key.getVisibility());
		key.setText(String.valueOf(uid));
		view(rules, "com_torretix_sdk_invite_btn").performClick();
		// The player's own key is rejected locally with a field error; the single Invite request
		// counted below shows it never reached the server.
		assertEquals(SdkTest.str("invalid_invite_key"), key.getError().toString());
		key.setText(String.valueOf(other));
		view(rules, "com_torretix_sdk_invite_btn").performClick();
		// next(shown) waits for a dialog newer than the copy dialog, which is the invite
		// confirmation.
		assertEquals(SdkTest.str("com_torretix_sdk_invite_success"), text(next(shown)));
		assertEquals(1, requests("/api/Invite/Invite"));
		assertEquals(other, GameServer.account(uid).getInt("invitedBy"));
		// once invited, the key input and its button are hidden
		Fragment again = page(start(MemberInviteActivity.class, started.intent), 1, MemberInviteRuleFragment.class);
		final View loadingAgain = view(again, "com_torretix_sdk_invite_rules_loading");
		SdkTest.waitFor(() -> requests("/api/Invite/IsInvited") == 2 && loadingAgain.getVisibility() == View.GONE);
		assertEquals(View.GONE, view(again, "com_torretix_sdk_sending_invite_key").getVisibility());
		assertEquals(View.GONE, view(again, "com_torretix_sdk_invite_btn").getVisibility());

		// the prize log: a tap copies the code
		Fragment log = page(centre, 3, MemberInvitePrizeLogFragment.class);
		GridView logs = loaded(log, "com_torretix_sdk_prize_log_list");
		// The one entry in the log is the redemption of prize 101 made above.
		assertEquals(1, logs.getAdapter().getCount());
		// The clipboard is reset to empty text so the next assertion proves that the tap copied
		// the code again.
		clipboard().setPrimaryClip(ClipData.newPlainText("", ""));
		logs.performItemClick(null, 0, 0);
		assertEquals(code(101), clip());

		// closing the centre is not a login result
		centre.finish();
		// A cancelled result with no data stands for the user closing the centre; the bridge must
		// send nothing to Unity.
		shadowOf(game).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(UnityPlayer.getSentMessages().isEmpty());
	}

	@Test
	public void cocosAndMenuOpenBothCentres() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// JniHelper starts each centre as a plain activity from the given game activity, so it
		// appears as the game's next started activity.
		JniHelper.userInvite(game);
		assertEquals(MemberInviteActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		JniHelper.fbInvite(game);
		assertEquals(MemberFBInviteActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// Creating the menu service adds its overlay views to the window manager; the buttons are
		// looked up in those views.
		MemberCenterService menu = Robolectric.buildService(MemberCenterService.class).create().get();
		List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(menu.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// Each pair holds a menu button id and the class of the centre that button must open.
		String[][] buttons = {{"com_torretix_sdk_menu_b6", MemberInviteActivity.class.getName()},
				{"com_torretix_sdk_menu_b8", MemberFBInviteActivity.class.getName()}};
		for (String[] b : buttons) {
			for (View v : overlays)
				if (v.findViewById(SdkTest.id(b[0])) != null) v.findViewById(SdkTest.id(b[0])).performClick();
			// An activity started from the service's context is recorded on the application's
			// shadow, not on any activity's shadow.
			assertEquals(b[1], shadowOf((Application) SdkTest.app()).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void fbInviteOpensFacebookInviteCentre() throws Exception {
		// Auto-rotation is switched on because the share tab on this centre refuses to share
		// without it.
		autoRotate(1);
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		JniHelper.fbInvite(game);
		Intent intent = shadowOf(game).getNextStartedActivity();
		MemberFBInviteActivity centre = start(MemberFBInviteActivity.class, intent);

		// tab 1: Unity makes the invite, the centre closes
		view(page(centre, 0, MemberFbInviteFragment.class), "com_torretix_sdk_invite_btn_fb").performClick();
		List<String[]> sent = UnityPlayer.getSentMessages();
		// The first tab hands the invite to Unity with three messages in a fixed order: the title,
		// the gift data (the player's id), and the call that starts the invite.
		assertEquals(3, sent.size());
		assertEquals("SetInviteTitle|" + SdkTest.str("com_torretix_sdk_invite_title3"), sent.get(0)[1] + "|" + sent.get(0)[2]);
		assertEquals("SetInviteGiftData|" + uid, sent.get(1)[1] + "|" + sent.get(1)[2]);
		assertEquals("CallFBInvite|1234567890", sent.get(2)[1] + "|" + sent.get(2)[2]);
		assertTrue(centre.isFinishing());

		// tab 2: prizes and points; after Facebook's invite answer, MEMBER_FB_INVITE_URL and the points refresh
		centre = start(MemberFBInviteActivity.class, intent);
		MemberFbInviteContentFragment invite = page(centre, 1, MemberFbInviteContentFragment.class);
		assertEquals(2, loaded(invite, "com_torretix_sdk_fb_prize_list").getAdapter().getCount());
		final TextView point = view(invite, "com_torretix_sdk_fb_user_point");
		// A fresh account starts at 0 points; the label shows 1 after the invite below.
		SdkTest.waitFor(() -> point.getText().toString().contains("0"));
		view(invite, "com_torretix_sdk_fb_invite_button").performClick();
		// Once the tap has been handled, the loading spinner is hidden again.
		assertEquals(View.GONE, view(invite, "com_torretix_sdk_fb_prize_loading").getVisibility());
		// AppInviteDialog.canShow() is always false in Facebook 4.42.0: the call Facebook answers is set up here
		int appInvite = RequestCodeOffset.AppInvite.toRequestCode();
		// Registering a pending call with the AppInvite request code is what lets facebookAnswer
		// build a matching answer.
		new AppCall(appInvite).setPending();
		// The result is handed to the fragment directly rather than through the activity.
		invite.onActivityResult(appInvite, Activity.RESULT_OK, facebookAnswer("post"));
		assertEquals(SdkTest.str("com_torretix_sdk_invite_success"), text(next(null)));
		// The server gives one point for the invite, and the label is refreshed to match.
		assertEquals(1, GameServer.account(uid).getInt("points"));
		SdkTest.waitFor(() -> point.getText().toString().contains("1"));

		// tab 3: ShareDialog; after Facebook's answer, the share prize code
		Dialog before = ShadowDialog.getLatestDialog();
		view(page(centre, 2, MemberFbShareFragment.class), "com_torretix_sdk_fb_share_button").performClick();
		IntentForResult dialog = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
		// A completed share makes the centre redeem the share prize, and the dialog shows code
		// 301.
		shadowOf(centre).receiveResult(dialog.intent, Activity.RESULT_OK, facebookAnswer("post"));
		assertTrue(text(next(before)).contains(code(301)));

		// tab 4: the LikeView and the like prizes, greyed while the fan page like is not known
		MemberFbLikeFragment like = page(centre, 3, MemberFbLikeFragment.class);
		assertTrue(view(like, "com_torretix_sdk_fb_likeview") instanceof com.facebook.share.widget.LikeView);
		GridView likes = loaded(like, "com_torretix_sdk_fb_like_prize_list");
		// No Facebook login is set up in this test, so the like status is unknown and the first
		// like prize is disabled and marked as such in its row.
		assertFalse(likes.getAdapter().isEnabled(0));
		View row = likes.getAdapter().getView(0, null, likes);
		assertEquals(View.VISIBLE, row.findViewById(SdkTest.id("com_torretix_sdk_visible_prize_disabled")).getVisibility());
	}

	@Test
	public void doFBShareOpensFeedDialogAndReportsPostOrClose() throws Exception {
		MainActivity game = unity();
		// The arguments are the app id, message, name, caption, link and picture; the URL asserted
		// below shows where each one ends up.
		game.doFBShare("555", "Msg", "Name", "Caption", "https://play.example/game", "https://img.example/i.png");
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// Request code 3 is the one the Unity bridge uses for the feed share.
		assertEquals(3, started.requestCode);
		FbShareActivity share = start(FbShareActivity.class, started.intent);
		Intent web = shadowOf(share).getNextStartedActivity();
		assertTrue(share.isFinishing());
		// FbShareActivity finishes at once and forwards the result, so the web page's result goes
		// straight to the game's request.
		assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// The message becomes description. Link and picture are percent-encoded, while
		// redirect_uri is placed in the URL without encoding.
		assertEquals("https://www.facebook.com/dialog/feed?display=popup&app_id=555&name=Name&caption=Caption&description=Msg"
				+ "&link=https%3A%2F%2Fplay.example%2Fgame&redirect_uri=http://www.playhub.example/fb/share/done&picture=https%3A%2F%2Fimg.example%2Fi.png",
				web.getStringExtra("1758sdk_url"));

		// FORWARD_RESULT: the feed page's result reaches the game's request 3
		WebViewActivity page = start(WebViewActivity.class, web);
		WebView wv = (WebView) page.findViewById(SdkTest.id("com_torretix_sdk_webview_web"));
		// Loading the redirect address with a post_id makes the page finish with a success result.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.playhub.example/fb/share/done?post_id=100_200");
		assertTrue(page.isFinishing());
		// Hands the page's result to the game as forwarding would; the second page, closed with
		// Back, produces the failure result.
		shadowOf(game).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		page = start(WebViewActivity.class, web);
		page.onBackPressed();
		shadowOf(game).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		List<String[]> sent = UnityPlayer.getSentMessages();
		// Success is reported first as FBShareOk, and the back-out is reported second as
		// FBShareFaild.
		assertEquals("FBShareOk", sent.get(0)[1]);
		assertEquals("FBShareFaild", sent.get(1)[1]);
	}

	private static int volleyThreads() {
		// Counts live Volley network dispatcher threads in the whole JVM, including threads left
		// over from earlier tests.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof NetworkDispatcher) n++;
		return n;
	}

	@Test
	public void aCentreOpenedOverAnotherLeavesTheFirstWorking() throws Exception {
		MemberInviteActivity first = start(MemberInviteActivity.class, new Intent());
		GridView grid = loaded(page(first, 0, MemberInviteContentFragment.class), "com_torretix_sdk_prize_list");
		// The baseline is taken after the first centre has loaded and so has its request queue
		// running.
		int threads = volleyThreads();
		ActivityController<MemberInviteActivity> second = Robolectric.buildActivity(MemberInviteActivity.class, new Intent()).setup();
		loaded(page(second.get(), 0, MemberInviteContentFragment.class), "com_torretix_sdk_prize_list");
		// A second centre must not start more dispatcher threads than were already running.
		assertTrue(volleyThreads() <= threads);
		second.pause().stop().destroy();
		// After the second centre is destroyed, a tap on the first centre's grid must still open a
		// dialog, and that dialog must belong to the first activity.
		grid.performItemClick(null, 0, 0);
		Context asking = ShadowDialog.getLatestDialog().getContext();
		while (!(asking instanceof Activity)) asking = ((ContextWrapper) asking).getBaseContext();
		assertSame(first, asking);

		MemberFBInviteActivity fb = start(MemberFBInviteActivity.class, new Intent());
		View unityInvite = view(page(fb, 0, MemberFbInviteFragment.class), "com_torretix_sdk_invite_btn_fb");
		// Another Facebook centre is opened and closed; the first centre's Unity invite button
		// must still work and close its own activity.
		start(MemberFBInviteActivity.class, new Intent()).finish();
		unityInvite.performClick();
		assertTrue(fb.isFinishing());
	}

	/** Runs the background work held so far; its results then arrive. */
	private static void release(List<Runnable> held) {
		// Tasks run in the order they were held. The final idle then lets the results they post to
		// the main thread be delivered.
		for (Runnable r : new ArrayList<>(held)) r.run();
		held.clear();
		idle();
	}

	@Test
	public void answersArrivingAfterTheCentreClosedAreDropped() throws Exception {
		autoRotate(1);
		List<Runnable> held = new ArrayList<>();
		// Every AsyncTask is held rather than run, so all the work started by the centres stays
		// pending until release().
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// invite centre: prizes and points loading, an invite key sent
		ActivityController<MemberInviteActivity> centre = Robolectric.buildActivity(MemberInviteActivity.class, new Intent()).setup();
		Fragment rules = page(centre.get(), 0, MemberInviteRuleFragment.class); // made beside page 0
		((EditText) view(rules, "com_torretix_sdk_sending_invite_key")).setText("12345");
		view(rules, "com_torretix_sdk_invite_btn").performClick();
		// The centre is destroyed before its held work runs, so every answer arrives after the
		// screen is gone; the test fails if handling such an answer crashes.
		centre.pause().stop().destroy();
		release(held);

		// Facebook centre: invite prizes and points, like prizes loading, a share prize asked for
		ActivityController<MemberFBInviteActivity> fb = Robolectric.buildActivity(MemberFBInviteActivity.class, new Intent()).setup();
		view(page(fb.get(), 2, MemberFbShareFragment.class), "com_torretix_sdk_fb_share_button").performClick();
		IntentForResult dialog = shadowOf(fb.get()).getNextStartedActivityForResult();
		// The completed share asks the server for the share prize while that work is still held.
		shadowOf(fb.get()).receiveResult(dialog.intent, Activity.RESULT_OK, facebookAnswer("post"));
		fb.pause().stop().destroy();
		release(held);
		// Exactly one SharePrize request shows the held work still ran once after the centre
		// closed; only its answer was dropped.
		assertEquals(1, requests("/api/Fb/SharePrize"));
	}

	@Test
	public void doFBInvitedReportsInviteAndOpensInviteCentre() throws Exception {
		MainActivity game = unity();
		// With "2" the server accepts the invite and the account goes from 0 to 2 points; with "0"
		// it refuses, as fbInvitedRefusalShowsServerMessageAndStaysOpen shows.
		game.doFBInvited("2", "5550001");
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// Request code 6 is the one the Unity bridge uses for reporting Facebook invites.
		assertEquals(6, started.requestCode);
		FbInviteActivity invite = start(FbInviteActivity.class, started.intent);
		Dialog ok = next(null);
		assertEquals(SdkTest.str("com_torretix_sdk_invite_success"), text(ok));
		assertEquals(2, GameServer.account(uid).getInt("points"));

		// Confirming the success dialog opens the invite centre, whose third tab lists the invite
		// just reported.
		press(ok);
		MemberInviteActivity centre = start(MemberInviteActivity.class, shadowOf(invite).getNextStartedActivity());
		GridView log = loaded(page(centre, 2, MemberInviteLogFragment.class), "com_torretix_sdk_log_list");
		assertEquals(1, log.getAdapter().getCount());
		View row = log.getAdapter().getView(0, null, log);
		assertEquals("邀請臉書好友", ((TextView) row.findViewById(SdkTest.id("com_torretix_sdk_log_InviteType"))).getText().toString());
	}

	@Test
	public void doLineShareSendsToLineOrAnswersMissing() {
		MainActivity game = unity();
		game.doLineShare("Play with me");
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// Request code 4 is the one the Unity bridge uses for the share.
		assertEquals(4, started.requestCode);
		LineShareActivity none = start(LineShareActivity.class, started.intent);
		assertTrue(none.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(none).getResultCode());
		// The default of 0 keeps a missing extra apart from the -1 that reports the target app as
		// not installed.
		assertEquals(-1, shadowOf(none).getResultIntent().getIntExtra("ReturnMsgNo", 0));

		PackageInfo line = new PackageInfo();
		line.packageName = LineShareActivity.PACKAGE_NAME;
		// Installing a package with PACKAGE_NAME makes the second start take the sending path.
		shadowOf(SdkTest.app().getPackageManager()).installPackage(line);
		LineShareActivity share = start(LineShareActivity.class, started.intent);
		Intent send = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(LineShareActivity.CLASS_NAME, send.getComponent().getClassName());
		assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.isFinishing());
	}

	@Test
	public void redeemRefusalsShowServerMessageOrAskToVerifyEmail() throws Exception {
		MemberInviteActivity centre = start(MemberInviteActivity.class, new Intent());
		GridView grid = loaded(page(centre, 0, MemberInviteContentFragment.class), "com_torretix_sdk_prize_list");
		grid.performItemClick(null, 0, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		press(confirm);
		Dialog refused = next(confirm);
		// The fresh account has 0 points, so the server refuses the redemption and its message is
		// shown.
		assertTrue(text(refused).startsWith("not enough points"));

		// The account saved here is created with an empty third argument, and the server answers
		// its redemption by asking for verification instead.
		SdkTest.saveLogin(GameServer.addAccount("player4", "secret4", ""));
		grid.performItemClick(null, 0, 0);
		confirm = ShadowDialog.getLatestDialog();
		press(confirm);
		Dialog verify = next(confirm);
		assertTrue(text(verify).contains("verify"));
		press(verify);
		Intent web = shadowOf(centre).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// Confirming the prompt opens the verification form in WebViewActivity.
		assertTrue(web.getStringExtra("1758sdk_url").endsWith("&u=/Support/MyForm/ConfirMail"));
		// Neither refusal may record a redemption.
		assertTrue(GameServer.redemptions().isEmpty());
	}

	@Test
	public void facebookShareRefusedWithoutAutoRotateAndCancelledShareTakesNoPrize() throws Exception {
		MemberFBInviteActivity centre = start(MemberFBInviteActivity.class, new Intent());
		View shareBtn = view(page(centre, 2, MemberFbShareFragment.class), "com_torretix_sdk_fb_share_button");
		shareBtn.performClick();
		// Auto-rotation is off by default under Robolectric here, so the button shows a refusal
		// dialog and starts nothing.
		assertEquals(SdkTest.str("com_torretix_sdk_share_autorotation"), text(ShadowDialog.getLatestDialog()));
		assertNull(shadowOf(centre).getNextStartedActivityForResult());

		autoRotate(1);
		shareBtn.performClick();
		IntentForResult dialog = shadowOf(centre).getNextStartedActivityForResult();
		// A cancelled answer shows a toast and must not ask the server for the share prize.
		shadowOf(centre).receiveResult(dialog.intent, Activity.RESULT_OK, facebookAnswer("cancel"));
		assertEquals(SdkTest.str("com_torretix_sdk_fb_share_cancel"), ShadowToast.getTextOfLatestToast());
		assertEquals(0, requests("/api/Fb/SharePrize"));
	}

	@Test
	public void likePrizesOpenOnceTheFanPageLikeIsChecked() throws Exception {
		// Marks the player as logged in with Facebook and gives the SDK a current token, so the
		// centre can learn the like status and enable the prizes.
		Util.setPString(SdkTest.app(), "isFacebookLogin", "1");
		FacebookSdk.sdkInitialize(SdkTest.app());
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "1234567890", "5550001", null, null, null, null, null, null));
		MemberFBInviteActivity centre = start(MemberFBInviteActivity.class, new Intent());
		GridView likes = loaded(page(centre, 3, MemberFbLikeFragment.class), "com_torretix_sdk_fb_like_prize_list");
		assertTrue(likes.getAdapter().isEnabled(0));
		likes.performItemClick(null, 0, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		press(confirm);
		// Redeeming the first like prize shows code 201.
		assertTrue(text(next(confirm)).contains(code(201)));
	}

	@Test
	public void fbInvitedRefusalShowsServerMessageAndStaysOpen() throws Exception {
		MainActivity game = unity();
		game.doFBInvited("0", "5550001");
		FbInviteActivity invite = start(FbInviteActivity.class, shadowOf(game).getNextStartedActivityForResult().intent);
		// With a count of "0" the server's refusal text is shown as it is; the activity stays open
		// and no invite is recorded.
		assertEquals("no friend was invited", text(next(null)));
		assertFalse(invite.isFinishing());
		assertTrue(GameServer.invites().isEmpty());
	}
}
