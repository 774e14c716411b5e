/*
 * Exercises the floating member centre and the screens reached from it, with a stub game server
 * behind the SDK. Helpers start MemberCenterService from the intent a game activity asked for and
 * read its overlay windows through the shadow window manager. They also tap numbered menu buttons,
 * take the activity each tap starts, and wait for queued AsyncTasks to post. The tests walk from
 * the menu's head and buttons into the discussion board, the game list and the welcome ads,
 * building each next activity from the intent the previous one started. Each test sets the server
 * up again with SdkTest.server() before it does anything else.
 */
package com.torretix.sdk;

import static com.torretix.sdk.SdkTest.id;
import static com.torretix.sdk.SdkTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.games.leaderboard.Leaderboards;
import com.torretix.sdk.cocos2d.JniHelper;
import com.torretix.sdk.utils.MemberCenterService;
import com.torretix.sdk.utils.Util;
import com.torretix.stubs.server.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating member menu, the board, the game list and the welcome ads. */
@RunWith(RobolectricTestRunner.class)
public class MemberCentreJobsTest {

	/** Creates and starts the service from the intent its caller started, as Android would. */
	private static ServiceController<MemberCenterService> service(Intent started) {
		// The intent must target the service before it is built. startCommand(0, 1) delivers it
		// with no flags and start id 1, as a first start would.
		assertEquals(MemberCenterService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(MemberCenterService.class, started).create().startCommand(0, 1);
	}

	/** Every window on the screen, in the order added. */
	private static List<View> windows() {
		// The shadow of the window manager records every view added through it, overlays and
		// popups alike.
		return ((ShadowWindowManagerImpl) Shadow.extract(SdkTest.app().getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** The overlay windows (TYPE_PHONE). */
	private static List<View> overlays() {
		List<View> out = new ArrayList<View>();
		for (View v : windows()) {
			// Only TYPE_PHONE windows count, so the list holds the head and the menu but not the
			// other windows, such as the one the last test step dispatches to.
			if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) out.add(v);
		}
		return out;
	}

	/**
	 * Index 1 of the overlays is the menu window and index 0 is the head, so button b is the view
	 * with id "com_torretix_sdk_menu_b" followed by b, for example com_torretix_sdk_menu_b5 for b
	 * = 5.
	 */
	private static View button(int b) {
		return overlays().get(1).findViewById(id("com_torretix_sdk_menu_b" + b));
	}

	/** Taps a menu button; the activity it starts. */
	private static Intent tap(int b) {
		button(b).performClick();
		// Returns null if the tap started no activity.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** AsyncTask.execute() runs tasks one after another: when this one has posted, the earlier ones have too. */
	private static void afterTasks() throws InterruptedException {
		// The flag is a one-element array so the anonymous task can set it. Once onPostExecute has
		// run on the main thread, every task queued before it has also posted.
		final boolean[] done = { false };
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}

			protected void onPostExecute(Void v) {
				done[0] = true;
			}
		}.execute();
		SdkTest.waitFor(() -> done[0]);
	}

	/** The menu started from Unity for a new account; the intent of button b. */
	private static Intent fromMenu(int b) throws Exception {
		SdkTest.server();
		SdkTest.saveLogin(GameServer.addAccount("player01", "secret01"));
		com.torretix.sdk.unity.MainActivity game = Robolectric.buildActivity(com.torretix.sdk.unity.MainActivity.class).setup().get();
		game.startMemberService();
		service(shadowOf(game).getNextStartedService());
		return tap(b);
	}

	/**
	 * Depth-first search that returns the first view of the given type in pre-order, v itself
	 * included, or null when none is found; leaf views skip the loop because the instanceof check
	 * fails.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) return t;
		}
		return null;
	}

	/**
	 * Reads the text of the TextView with the given resource name inside a list row or window.
	 */
	private static String text(View row, String name) {
		return ((TextView) row.findViewById(id(name))).getText().toString();
	}

	@Test
	public void unityMenuShowsHeadAndItsButtonsOpenSignedPagesAndScreens() throws Exception {
		SdkTest.server();
		int uid = GameServer.addAccount("player01", "secret01");
		SdkTest.saveLogin(uid);
		JSONObject a = GameServer.account(uid);
		com.torretix.sdk.unity.MainActivity game = Robolectric.buildActivity(com.torretix.sdk.unity.MainActivity.class).setup().get();

		game.startMemberService();
		ServiceController<MemberCenterService> s = service(shadowOf(game).getNextStartedService());
		// The menu's contents load in AsyncTasks, so the test waits for them before reading the
		// windows.
		afterTasks();

		List<View> o = overlays();
		// The service adds exactly two overlays, the head first and the menu second, and the menu
		// starts hidden.
		assertEquals(2, o.size());
		View menu = o.get(1);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(a.getString("aid"), text(menu, "com_torretix_sdk_menu_t1"));
		// For this fresh account button 6, which opens MemberInviteActivity, shows and button 7
		// stays hidden.
		assertEquals(View.VISIBLE, button(6).getVisibility());
		assertEquals(View.GONE, button(7).getVisibility());
		View head = o.get(0);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// obtain() takes the raw position: y is 60 on DOWN and 180 on MOVE and UP, a 120-pixel
			// drag, while the local position is reset to (5, 10).
			MotionEvent e = MotionEvent.obtain(0, 0, action, 5, action == MotionEvent.ACTION_DOWN ? 60 : 180, 0);
			e.setLocation(5, 10); // the head moves with the finger
			head.dispatchTouchEvent(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// After the drag the head window's y must be 170.
		assertEquals(170, ((WindowManager.LayoutParams) head.getLayoutParams()).y);
		assertEquals(View.GONE, menu.getVisibility()); // a drag is no tap
		((ImageView) o.get(0)).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		// While the menu is open the head is square; after it closes its width must be half its
		// height.
		assertEquals(o.get(0).getLayoutParams().height, o.get(0).getLayoutParams().width);

		String[] pages = { "/Query/TradeList", "/QandA/", "/Support/Form/", "/Support/MyForm/ConfirMail" };
		// Buttons 1 to 4 each open WebViewActivity with a close button and the OTP login URL. Its
		// "u" parameter is the page, and "h" is the SHA-256 of fac id, game id, otp, aid, uid, the
		// "t" timestamp from the same URL and fac key, concatenated in that order.
		for (int b = 1; b <= 4; b++) {
			Intent web = tap(b);
			assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
			assertTrue(web.getBooleanExtra("showClose", false));
			Uri u = Uri.parse(web.getStringExtra("1758sdk_url"));
			assertEquals("/Account/LoginWithOtp", u.getPath());
			assertEquals(pages[b - 1], u.getQueryParameter("u"));
			assertEquals(Util.sha256(str("E758_fac_id") + str("E758_game_id") + a.getString("otp") + a.getString("aid") + uid
					+ u.getQueryParameter("t") + str("E758_fac_key")), u.getQueryParameter("h"));
			assertEquals(String.valueOf(uid), u.getQueryParameter("uid"));
		}
		int[] buttons = { 5, 6, 8, 9 };
		Class<?>[] screens = { MemberDiscussActivity.class, MemberInviteActivity.class, MemberFBInviteActivity.class, CasinoBoardActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			Intent next = tap(buttons[i]);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, so each
			// screen intent must carry it.
			assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}

		// The last window added is taken as the menu's popup; a touch outside it must close the
		// menu and halve the head's width again.
		View popup = windows().get(windows().size() - 1);
		popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(o.get(0).getLayoutParams().height / 2, o.get(0).getLayoutParams().width);

		game.stopMemberService();
		assertEquals(MemberCenterService.class.getName(), shadowOf(game).getNextStoppedService().getComponent().getClassName());
		// Destroying the service must remove both overlays.
		s.destroy();
		assertEquals(0, overlays().size());
	}

	@Test
	public void cocosMenuFollowsFlagLoginInviteAndGoogle() throws Exception {
		SdkTest.server();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// With the float-menu flag off, JniHelper must start no service; the finally block sets
		// the flag back to true even if the assertion fails, since the field is static and shared
		// with later tests.
		Settings.IsFloatMenuOpen = false;
		try {
			JniHelper.startService(host);
			assertNull(shadowOf(host).getNextStartedService());
		} finally {
			Settings.IsFloatMenuOpen = true;
		}

		JniHelper.startService(host);
		// Without a saved login the service stops itself and adds no overlay.
		ServiceController<MemberCenterService> none = service(shadowOf(host).getNextStartedService());
		assertTrue(shadowOf(none.get()).isStoppedBySelf());
		assertEquals(0, overlays().size());
		none.destroy();

		int inviter = GameServer.addAccount("inviter1", "secret01"), uid = GameServer.addAccount("player01", "secret01");
		String t = Util.timestamp(), f = str("E758_fac_id"), g = str("E758_game_id");
		// Registers the invite straight against the server, hashing fac id, game id, uid, inviter
		// id, timestamp and fac key in that order, before the player's login is saved.
		Util.getJson(Settings.MEMBER_INVITE_URL + "?facId=" + f + "&gameId=" + g + "&userId=" + uid + "&inviteUserId=" + inviter
				+ "&timestamp=" + t + "&hash=" + Util.sha256(f + g + uid + inviter + t + str("E758_fac_key")));
		SdkTest.saveLogin(uid);
		Util.setPString(SdkTest.app(), "isGoogleLogin", "1");
		JniHelper.startService(host);
		service(shadowOf(host).getNextStartedService());
		// For the invited player with a Google login the menu loads with button 6 hidden and
		// button 7 shown; the wait covers the menu loading in the background.
		SdkTest.waitFor(() -> button(6).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, button(7).getVisibility());

		// Play Games needs a Google account on the device, so one is added before button 7 is
		// tapped.
		shadowOf(AccountManager.get(SdkTest.app())).addAccount(new Account("player01@gmail.example", "com.google"));
		// The cocos MainActivity is built from the intent button 7 starts; the test expects it to
		// start the firePower leaderboard for a result and finish.
		Activity board = Robolectric.buildActivity(com.torretix.sdk.cocos2d.MainActivity.class, tap(7)).setup().get();
		SdkTest.waitFor(() -> board.isFinishing());
		Intent leaderboard = shadowOf(board).getNextStartedActivityForResult().intent;
		assertEquals(str("leaderboard_firePower"), leaderboard.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));

		JniHelper.stopService(host);
		assertEquals(MemberCenterService.class.getName(), shadowOf(host).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void boardListsPostsPagesRepliesAndSendsComment() throws Exception {
		// Button 5 starts MemberDiscussActivity.
		Intent start = fromMenu(5);
		String ip = Util.getIPAddress(true), uid = Util.getUserId(SdkTest.app());
		for (int i = 1; i <= 9; i++) {
			// Posts nine comments to board 1 directly, each signed with the SHA-256 of "1", the
			// IP, the user id and the board key.
			Util.getJson(Settings.MEMBER_ARTICLE_MAKE_COMMENT_URL + "?boardId=1&content=c" + i + "&userIp=" + ip + "&userId=" + uid + "&hash="
					+ Util.sha256("1" + ip + uid + Settings.MEMBER_BOARD_KEY));
		}
		MemberDiscussActivity list = Robolectric.buildActivity(MemberDiscussActivity.class, start).setup().get();
		final AbsListView posts = (AbsListView) list.findViewById(id("com_torretix_sdk_article_list"));
		// The board has two posts. Tapping the first must finish the list and start its detail
		// screen.
		SdkTest.waitFor(() -> posts.getChildCount() == 2);
		assertEquals("Welcome to the board", text(posts.getChildAt(0), "com_torretix_sdk_article_Title"));
		posts.performItemClick(posts.getChildAt(0), 0, 0);
		assertTrue(list.isFinishing());

		MemberDiscussDetailActivity detail = Robolectric.buildActivity(MemberDiscussDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		final AbsListView replies = (AbsListView) detail.findViewById(id("com_torretix_sdk_article_detail_list"));
		assertEquals("Welcome to the board", text(detail.getWindow().getDecorView(), "com_torretix_sdk_article_detail_title"));
		// The first page of replies holds 10 rows.
		SdkTest.waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getCount() == 10);
		// page 2 waits behind another task while the user scrolls at the bottom again: one page asked for,
		// and the shown list changes on the UI thread only
		CountDownLatch busy = new CountDownLatch(1), fetched = new CountDownLatch(1);
		// This task blocks the serial AsyncTask queue until busy is released, so the page-2 fetch
		// queues behind it while the list is scrolled to the end twice.
		AsyncTask.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		replies.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		replies.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		busy.countDown();
		AsyncTask.execute(fetched::countDown);
		// fetched counts down only after the page-2 fetch has run in the background. Its result is
		// not yet shown because the main looper has not been idled, so the list still holds 10
		// rows and no third page was asked for.
		fetched.await();
		assertEquals(10, replies.getAdapter().getCount());
		assertTrue(GameServer.requests().stream().noneMatch(r -> r.contains("pageNum=3")));
		// Page 2 adds one row, for 11 in all.
		SdkTest.waitFor(() -> replies.getAdapter().getCount() == 11);

		detail.findViewById(id("com_torretix_sdk_article_detail_commentBtn")).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText("Nice board");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SdkTest.waitFor(() -> "Your comment has been posted".equals(ShadowToast.getTextOfLatestToast()));
		// The new comment is the server's tenth, at index 9, with the text typed in the dialog.
		assertEquals("Nice board", GameServer.comments().get(9).getString("Content"));
		afterTasks();
		// After posting, the list is reloaded from its first 10 rows, and scrolling to the end
		// brings it to all 12.
		assertEquals(10, replies.getAdapter().getCount());
		replies.setSelection(9);
		SdkTest.waitFor(() -> replies.getAdapter().getCount() == 12);

		// Back starts a fresh board list, whose second post opens with the comment button hidden.
		detail.findViewById(id("com_torretix_sdk_article_detail_backButton")).performClick();
		MemberDiscussActivity again = Robolectric.buildActivity(MemberDiscussActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		final AbsListView posts2 = (AbsListView) again.findViewById(id("com_torretix_sdk_article_list"));
		SdkTest.waitFor(() -> posts2.getChildCount() == 2);
		posts2.performItemClick(posts2.getChildAt(1), 1, 1);
		MemberDiscussDetailActivity closed = Robolectric.buildActivity(MemberDiscussDetailActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, closed.findViewById(id("com_torretix_sdk_article_detail_commentBtn")).getVisibility());

		// a board removed meanwhile: the failed page says so
		Robolectric.buildActivity(MemberDiscussDetailActivity.class, new Intent(closed.getIntent()).putExtra("BoardId", "99")).setup();
		SdkTest.waitFor(() -> "no such board or page".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void gameListLaunchesInstalledGameAndOpensStoreForOther() throws Exception {
		// Button 9 starts CasinoBoardActivity.
		Intent start = fromMenu(9);
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.starharbor";
		shadowOf(SdkTest.app().getPackageManager()).installPackage(installed);
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = installed.packageName;
		main.activityInfo.name = "com.example.starharbor.Main";
		// The launcher resolve info lets the package manager find a launch intent for the
		// installed game, so the grid can start it directly.
		shadowOf(SdkTest.app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(installed.packageName), main);

		CasinoBoardActivity casino = Robolectric.buildActivity(CasinoBoardActivity.class, start).setup().get();
		final AbsListView games = (AbsListView) casino.findViewById(id("com_torretix_casino_grid_view"));
		SdkTest.waitFor(() -> games.getChildCount() == 2);
		assertEquals("Star Harbor", text(games.getChildAt(0), "com_torretix_casino_item_title"));

		games.getChildAt(0).findViewById(id("com_torretix_casino_item_button")).performClick();
		// An installed game starts its own launcher activity; the second game, not installed,
		// opens its Play Store details page by package name.
		assertEquals(new ComponentName(installed.packageName, "com.example.starharbor.Main"), shadowOf(casino).getNextStartedActivity().getComponent());
		games.getChildAt(1).findViewById(id("com_torretix_casino_item_button")).performClick();
		Intent store = shadowOf(casino).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.luckyreels", store.getDataString());
	}

	@Test
	public void welcomeListsAdsAndTapOpensAdPage() throws Exception {
		SdkTest.server();
		WellcomeActivity welcome = Robolectric.buildActivity(WellcomeActivity.class).setup().get();
		final AbsListView ads = (AbsListView) welcome.findViewById(id("com_torretix_sdk_wellcome_list"));
		// The welcome screen shows two ads; tapping the second opens WebViewActivity with the
		// share page on Settings.SERVER.
		SdkTest.waitFor(() -> ads.getChildCount() == 2);
		assertEquals("Double points this weekend", text(ads.getChildAt(1), "com_torretix_sdk_wellcome_ad_AdDesc"));

		ads.performItemClick(ads.getChildAt(1), 1, 1);
		Intent page = shadowOf(welcome).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(Settings.SERVER + "/fb/share", page.getStringExtra("1758sdk_url"));
	}
}
