/*
 * Tests how the SDK logs a player in and reports the result to the Unity and cocos2d bridges,
 * using the stub GameServer. LoginActivity first checks for maintenance. With a usable saved
 * record it logs in again silently and opens the announcement screen; otherwise it forwards to the
 * MemberLoginActivity form, whose result goes to the original caller. Because Robolectric does not
 * forward results, deliver() passes the last screen's result to the caller by hand. The tests also
 * cover what ends up in the "user_info" preference.
 */
package com.torretix.sdk;

import static com.torretix.sdk.SdkTest.id;
import static com.torretix.sdk.SdkTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.torretix.sdk.cocos2d.JniHelper;
import com.torretix.sdk.cocos2d.LoginListener;
import com.torretix.sdk.unity.MainActivity;
import com.torretix.sdk.utils.Util;
import com.torretix.stubs.server.GameServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Login from Unity and cocos2d, the login form, the silent re-login with maintenance, and the announcement. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	/**
	 * Records the cocos2d listener's callbacks in the order they arrive, one string per call.
	 */
	private final List<String> calls = new ArrayList<>();
	private final LoginListener listener = new LoginListener() {
		public void cocoMemberLoginSuccess(String userId, String accessId, String otp) {
			calls.add("success " + userId + " " + accessId + " " + otp);
		}

		public void cocoMemberLoginFaild() {
			calls.add("faild");
		}
	};

	@Before
	public void setUp() {
		SdkTest.server();
		UnityPlayer.clearSentMessages();
	}

	/** Runs the LoginActivity a caller asked for (no valid record) until it hands over to the form. */
	private static MemberLoginActivity form(Intent request) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		// LoginActivity finishes on its own once its checks are done, so the test waits for that
		// before reading what it started.
		SdkTest.waitFor(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		// The form must be started with FORWARD_RESULT so that its result reaches the caller of
		// LoginActivity.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		return Robolectric.buildActivity(MemberLoginActivity.class, next).setup().get();
	}

	private static void submit(final MemberLoginActivity form, String account, String password) throws Exception {
		((EditText) form.findViewById(id("com_torretix_member_Account"))).setText(account);
		((EditText) form.findViewById(id("com_torretix_member_Pwd"))).setText(password);
		form.findViewById(id("member_login_btn")).performClick();
		// Submission ends in one of two ways: the form finishes on success, or a dialog appears on
		// failure.
		SdkTest.waitFor(() -> form.isFinishing() || ShadowDialog.getLatestDialog() != null);
	}

	/** Android's part: the forwarded result of the last screen goes to the caller's request. */
	private static void deliver(Activity caller, Intent request, Activity last) {
		// Passes the result of the last screen to the caller, as forwarding would.
		shadowOf(caller).receiveResult(request, shadowOf(last).getResultCode(), shadowOf(last).getResultIntent());
	}

	private static List<String> unityMessages() {
		List<String> out = new ArrayList<>();
		// Each message is written as object/method/argument, so a whole sequence can be compared
		// as one string.
		for (String[] m : UnityPlayer.getSentMessages()) out.add(m[0] + "/" + m[1] + "/" + m[2]);
		return out;
	}

	@Test
	public void unityLoginSendsServerValuesAndBackingOutSendsLoginFaild() throws Exception {
		MainActivity unity = Robolectric.buildActivity(MainActivity.class).setup().get();
		unity.doLogin();
		Intent request = shadowOf(unity).getNextStartedActivityForResult().intent;
		MemberLoginActivity form = form(request);
		// Backing out of the form must make the bridge send LoginFaild with an empty argument.
		form.onBackPressed();
		deliver(unity, request, form);

		unity.doLogin();
		request = shadowOf(unity).getNextStartedActivityForResult().intent;
		form = form(request);
		submit(form, "player1", "secret1");
		deliver(unity, request, form);

		JSONObject a = GameServer.account(10001);
		// 10001 is the seeded account. Success is sent as the OTP, id and account name joined by
		// '|'.
		assertEquals("[Main Camera/LoginFaild/, Main Camera/LoginOk/" + a.getString("otp") + "|10001|player1]", unityMessages().toString());
		// The saved record starts with the OTP, account name and id, separated by commas.
		assertTrue(Util.getPString(form, "user_info").startsWith(a.getString("otp") + ",player1,10001,"));
	}

	@Test
	public void cocosLoginCallsListenerWithServerValues() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		JniHelper.login(game, listener, false);
		com.torretix.sdk.cocos2d.MainActivity bridge = SdkTest.cocosBridge(game);
		Intent request = shadowOf(bridge).getNextStartedActivityForResult().intent;
		MemberLoginActivity form = form(request);
		// The password contains '#', a space, '&' and '+', which all have meanings in a URL query;
		// a successful login shows they reach the server intact.
		int uid = GameServer.addAccount("kite_runner7", "Fly#high 2024&+");
		submit(form, "kite_runner7", "Fly#high 2024&+");
		deliver(bridge, request, form);

		assertEquals("[success " + uid + " kite_runner7 " + GameServer.account(uid).getString("otp") + "]", calls.toString());
		assertTrue(bridge.isFinishing());
	}

	@Test
	public void wrongPasswordShowsFailureDialogAndFieldErrorAndReturnsNothing() throws Exception {
		MemberLoginActivity form = form(new Intent());
		submit(form, "player1", "wrong");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(str("com_torretix_sdk_loginfaild"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The incorrect-password error is placed on the account field, not on the password field.
		assertEquals(str("error_incorrect_password"), ((EditText) form.findViewById(id("com_torretix_member_Account"))).getError().toString());
		assertFalse(form.isFinishing());
		assertNull(shadowOf(form).getResultIntent());
		// A failed login leaves the saved record empty.
		assertEquals("", Util.getPString(form, "user_info"));
	}

	/** A saved record of a logged-in account: LoginActivity after its silent re-login. */
	private static LoginActivity reLogin() throws Exception {
		// The account is saved as logged in on the server, so LoginActivity takes the silent
		// re-login path without showing the form.
		SdkTest.saveLogin(GameServer.addAccount("player2", "secret2"));
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		SdkTest.waitFor(login::isFinishing);
		return login;
	}

	@Test
	public void savedRecordReLogsInWithoutTheForm() throws Exception {
		LoginActivity login = reLogin();

		JSONObject a = GameServer.account(10002);
		Intent result = shadowOf(login).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(1, result.getIntExtra("ReturnMsgNo", 0));
		assertEquals(a.getString("otp"), result.getStringExtra("E758_otp"));
		assertEquals("10002", result.getStringExtra("E758_uid"));
		assertEquals("player2", result.getStringExtra("E758_aid"));
		// Request 0 is the maintenance check, and request 1 must be the re-login.
		assertTrue(GameServer.requests().get(1).startsWith("/api/Member/ReLogin?"));
		assertTrue(Util.getPString(login, "user_info").startsWith(a.getString("otp") + ",player2,10002,"));
		// After the re-login only the announcement screen is started, never the form.
		assertEquals(AnnActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void announcementShowsNewestNoticeAndDetailOpensItsPage() throws Exception {
		final AnnActivity ann = Robolectric.buildActivity(AnnActivity.class, shadowOf(reLogin()).getNextStartedActivity()).setup().get();
		SdkTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 1.2 is live", shadowOf(dialog).getTitle().toString());
		// Waits until the announcement image has been fetched before pressing the detail button.
		SdkTest.waitFor(() -> GameServer.requests().contains("/img/ann1.png"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent detail = shadowOf(ann).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("http://www.portal.example/Ann/Detail/1", detail.getStringExtra("1758sdk_url"));
	}

	@Test
	public void announcementArrivingAfterLeavingOrEmptyListClosesQuietly() throws Exception {
		Intent start = shadowOf(reLogin()).getNextStartedActivity();
		// Holding the GameServer lock keeps the server from answering until the activity has
		// already been destroyed.
		synchronized (GameServer.class) { // the server answers only after the user has left the screen
			Robolectric.buildActivity(AnnActivity.class, start).setup().pause().stop().destroy();
		}
		SdkTest.waitFor(() -> GameServer.requests().toString().contains("/api/Game/Ann"));
		// The loop gives the late answer about half a second (25 passes of 20 ms) to reach the
		// main thread and, wrongly, show a dialog.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		String text = new String(Files.readAllBytes(new File("stubs/catalogue.json").toPath()), "UTF-8");
		File cat = File.createTempFile("catalogue", ".json");
		cat.deleteOnExit();
		// Copies the catalogue with the announcements emptied; the property then points the
		// restarted server at the copy.
		Files.write(cat.toPath(), text.replaceAll("\"announcements\": \\[[^\\]]*\\]", "\"announcements\": []").getBytes("UTF-8"));
		System.setProperty("torretix.catalogue", cat.getPath());
		try {
			SdkTest.server();
			final AnnActivity ann = SdkTest.start(AnnActivity.class, shadowOf(reLogin()).getNextStartedActivity());
			SdkTest.waitFor(ann::isFinishing);
			// With no announcements the screen closes without a result and without a dialog.
			assertNull(shadowOf(ann).getResultIntent());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			System.clearProperty("torretix.catalogue");
			// The server is restarted again after the property is cleared, so later tests use the
			// normal catalogue.
			SdkTest.server();
		}
	}

	@Test
	public void tamperedExpiredOrBrokenRecordsDoNotLogIn() throws Exception {
		// Account 10001 has never logged in, so its re-login is refused as expired and the form is
		// shown.
		SdkTest.saveLogin(10001); // the seeded account has never logged in: the server says the login expired
		form(new Intent());
		assertTrue(GameServer.requests().get(1).startsWith("/api/Member/ReLogin?"));

		SdkTest.saveLogin(GameServer.addAccount("player2", "secret2"));
		String[] f = Util.getPString(SdkTest.app(), "user_info").split(",");
		// Only the id field is changed to 10001, leaving player2's OTP and name, so the record no
		// longer matches its own contents.
		Util.setPString(SdkTest.app(), "user_info", f[0] + "," + f[1] + ",10001," + f[3]);
		form(new Intent());
		// The two earlier requests plus this form's maintenance check make 3; the mismatched
		// record is not sent for re-login.
		assertEquals(3, GameServer.requests().size()); // maintenance check only, no re-login

		// a record that cannot be read ends LoginActivity with -91: both bridges report a failed login
		Util.setPString(SdkTest.app(), "user_info", "broken");
		MainActivity unity = Robolectric.buildActivity(MainActivity.class).setup().get();
		unity.doLogin();
		Intent request = shadowOf(unity).getNextStartedActivityForResult().intent;
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		SdkTest.waitFor(login::isFinishing);
		assertEquals(-91, shadowOf(login).getResultIntent().getIntExtra("ReturnMsgNo", 0));
		deliver(unity, request, login);
		assertEquals("[Main Camera/LoginFaild/]", unityMessages().toString());

		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		JniHelper.login(game, listener, false);
		com.torretix.sdk.cocos2d.MainActivity bridge = SdkTest.cocosBridge(game);
		// The same failure result is given to the cocos2d bridge, which must call the listener's
		// failure method.
		shadowOf(bridge).receiveResult(shadowOf(bridge).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(login).getResultIntent());
		assertEquals("[faild]", calls.toString());
	}

	@Test
	public void maintenanceShowsEndTimeAndEndsWithoutResult() throws Exception {
		GameServer.setMaintain(true, "2030-05-01 10:00");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		SdkTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);

		Dialog dialog = ShadowDialog.getLatestDialog();
		// The maintenance message is the "inMaintain" text with its "time" placeholder replaced by
		// the end time.
		assertEquals(str("inMaintain").replace("time", "2030-05-01 10:00"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		// Closing the maintenance dialog ends LoginActivity as cancelled, with no data and no next
		// screen.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertNull(shadowOf(login).getResultIntent());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
