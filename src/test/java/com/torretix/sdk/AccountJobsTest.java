/*
 * Robolectric tests that drive the SDK's account screens through their real intents: fast
 * registration reached from the Cocos login bridge, sign-up checks and an account that is already
 * taken, Facebook login from the form and through the Unity bridge, Google sign-in with a device
 * account, and Cocos logout. Each test first calls SdkTest.server and then works with GameServer
 * accounts and requests. Each next activity is started from the intent the previous screen
 * launched. The tests then check result intents, stored preferences, GameServer's accounts and
 * requests, and what the Cocos listener or UnityPlayer received.
 */
package com.torretix.sdk;

import static com.torretix.sdk.SdkTest.app;
import static com.torretix.sdk.SdkTest.id;
import static com.torretix.sdk.SdkTest.start;
import static com.torretix.sdk.SdkTest.str;
import static com.torretix.sdk.SdkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.torretix.sdk.cocos2d.JniHelper;
import com.torretix.sdk.cocos2d.LoginListener;
import com.torretix.sdk.utils.Util;
import com.torretix.stubs.server.GameServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Registration, Facebook and Google login, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * JUnit makes a new instance for each test, so this starts empty every time; listeners add
	 * "uid|aid|otp", "faild" or "logged out".
	 */
	private final List<String> heard = new ArrayList<String>();

	@After
	public void forgetFacebookLogin() {
		// The Facebook login and Unity's sent messages outlive a test instance, so both are
		// cleared after every test.
		LoginManager.getInstance().logOut();
		UnityPlayer.clearSentMessages();
	}

	private static void type(Activity a, String field, String text) {
		((EditText) a.findViewById(id(field))).setText(text);
	}

	private static String text(Activity a, String field) {
		return ((TextView) a.findViewById(id(field))).getText().toString();
	}

	/**
	 * The message set on the field by setError, or null when the field passed its check.
	 */
	private static CharSequence error(Activity a, String field) {
		return ((TextView) a.findViewById(id(field))).getError();
	}

	/**
	 * Message text of the most recently shown dialog.
	 */
	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static MemberLoginActivity loginForm() {
		FacebookSdk.sdkInitialize(app());
		return Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
	}

	/** Facebook's answer to the login the button started, as FacebookActivity returns it: a LoginClient.Result (parcelled). */
	private static Intent facebookAnswer(Intent started, String userId, String token) {
		// A token for userId with the public_profile permission, as if it came from the web view
		// login.
		AccessToken at = new AccessToken(token, str("facebook_app_id"), userId, Arrays.asList("public_profile"), null, AccessTokenSource.WEB_VIEW, null, null, null);
		Parcel p = Parcel.obtain();
		p.writeString("com.facebook.login.LoginClient$Result");
		p.writeString("SUCCESS");
		p.writeParcelable(at, 0);
		p.writeString(null);
		p.writeString(null);
		// The request is copied from the intent that started FacebookActivity, so the answer
		// belongs to that login.
		p.writeParcelable(started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request"), 0);
		p.writeInt(-1);
		p.writeInt(-1);
		// Rewinding lets readParcelable rebuild the Result from the fields just written, in the
		// same order.
		p.setDataPosition(0);
		return new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) p.readParcelable(AccessToken.class.getClassLoader()));
	}

	private void assertLoggedIn(Intent result, String aid) throws Exception {
		// The default 0 means a result without ReturnMsgNo fails this check.
		assertEquals(1, result.getIntExtra("ReturnMsgNo", 0));
		// The uid must name a GameServer account whose aid and otp match the extras, and it must
		// also be the uid stored locally.
		JSONObject a = GameServer.account(Integer.parseInt(result.getStringExtra("E758_uid")));
		assertEquals(aid, a.getString("aid"));
		assertEquals(aid, result.getStringExtra("E758_aid"));
		assertEquals(a.getString("otp"), result.getStringExtra("E758_otp"));
		assertEquals(result.getStringExtra("E758_uid"), Util.getUserId(app()));
	}

	@Test
	public void registerFromTheLoginFormReachesCocosAsLoginSuccess() throws Exception {
		SdkTest.server();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// The listener records which outcome Cocos is told about.
		JniHelper.login(game, new LoginListener() {
			public void cocoMemberLoginSuccess(String userId, String accessId, String otp) {
				heard.add(userId + "|" + accessId + "|" + otp);
			}

			public void cocoMemberLoginFaild() {
				heard.add("faild");
			}
		}, false);
		com.torretix.sdk.cocos2d.MainActivity bridge = SdkTest.cocosBridge(game);
		// The bridge started the login for a result; this request is kept so the final result can
		// be fed back to it.
		Intent toLogin = shadowOf(bridge).getNextStartedActivityForResult().intent;
		LoginActivity login = start(LoginActivity.class, toLogin);
		// LoginActivity starts the form asynchronously, so the test waits until it has.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		MemberLoginActivity form = start(MemberLoginActivity.class, shadowOf(login).getNextStartedActivity());

		form.findViewById(id("member_reg_btn")).performClick();
		Intent toReg = shadowOf(form).getNextStartedActivity();
		assertTrue(form.isFinishing());
		// With the form finished and the result forwarded, the registration screen's result goes
		// straight back to the bridge's request.
		assertTrue((toReg.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		MemberRegActivity reg = start(MemberRegActivity.class, toReg);

		reg.findViewById(id("member_reg_fast_reg")).performClick();
		// Fast registration fills the fields asynchronously; a non-empty password shows it has
		// finished.
		waitFor(() -> text(reg, "member_reg_Password").length() > 0);
		String account = text(reg, "member_reg_Account");
		assertTrue(account.startsWith("gp"));
		assertEquals(text(reg, "member_reg_Password"), text(reg, "member_reg_PasswordConfirm"));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".png"));
		File[] shots = reg.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		// The toast is the screenshot_path string with "filepath" replaced by the saved png's path
		// under the app's pictures folder.
		assertEquals(str("com_torretix_sdk_action_reg_screenshot_path").replace("filepath", shots[0].getPath()), ShadowToast.getTextOfLatestToast());
		type(reg, "member_reg_email", "new.player@mail.example");
		((CheckBox) reg.findViewById(id("member_reg_agree"))).setChecked(true);
		((CheckBox) reg.findViewById(id("member_reg_privacy"))).setChecked(true);
		reg.findViewById(id("member_signup_btn")).performClick();
		waitFor(reg::isFinishing);

		Intent result = shadowOf(reg).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertLoggedIn(result, account);
		// Delivering the result to the bridge should reach cocoMemberLoginSuccess with uid,
		// account and otp.
		shadowOf(bridge).receiveResult(toLogin, Activity.RESULT_OK, result);
		assertEquals("[" + result.getStringExtra("E758_uid") + "|" + account + "|" + result.getStringExtra("E758_otp") + "]", heard.toString());
	}

	@Test
	public void signUpChecksShowErrorsTakenAccountShowsServerMessageAndPolicyPagesOpen() throws Exception {
		SdkTest.server();
		GameServer.addAccount("player01", "secret01");
		ActivityController<MemberRegActivity> form = Robolectric.buildActivity(MemberRegActivity.class).setup();
		MemberRegActivity reg = form.get();
		// Each input breaks one rule: a 5-character account and password, a confirm that differs,
		// an email without "@", and both boxes unchecked.
		type(reg, "member_reg_Account", "short");
		type(reg, "member_reg_Password", "12345");
		type(reg, "member_reg_PasswordConfirm", "12346");
		type(reg, "member_reg_email", "no-at-sign");
		reg.findViewById(id("member_signup_btn")).performClick();
		assertEquals(str("error_invalid_length_6"), error(reg, "member_reg_Account").toString());
		assertEquals(str("error_invalid_length_6"), error(reg, "member_reg_Password").toString());
		assertEquals(str("error_invalid_confirm"), error(reg, "member_reg_PasswordConfirm").toString());
		assertEquals(str("error_invalid_email"), error(reg, "member_reg_email").toString());
		assertEquals(str("error_field_required"), error(reg, "member_reg_agree").toString());
		assertEquals(str("error_field_required"), error(reg, "member_reg_privacy").toString());
		// All checks failed on the device, so no dialog has been shown yet.
		assertNull(ShadowDialog.getLatestDialog());

		type(reg, "member_reg_Account", "player01");
		type(reg, "member_reg_Password", "secret01");
		type(reg, "member_reg_PasswordConfirm", "secret01");
		type(reg, "member_reg_email", "player01@mail.example");
		((CheckBox) reg.findViewById(id("member_reg_agree"))).setChecked(true);
		((CheckBox) reg.findViewById(id("member_reg_privacy"))).setChecked(true);
		reg.findViewById(id("member_signup_btn")).performClick();
		// The progress dialog shows first, so the wait goes on until a different dialog is the
		// latest.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		assertEquals("this account is already registered", dialogText());
		assertFalse(reg.isFinishing());
		// A refused sign-up must leave no login record stored.
		assertEquals("", Util.getPString(app(), "user_info"));

		reg.findViewById(id("member_reg_agreement_btn")).performClick();
		assertEquals(str("E758_PolicyUrl"), shadowOf(reg).getNextStartedActivity().getStringExtra("1758sdk_url"));
		// The policy page covers the form and is closed again; the form must still be open
		// afterwards.
		form.pause().stop().start().resume(); // the page covers the form, then is closed
		assertFalse(reg.isFinishing());
		reg.findViewById(id("member_reg_privacy_btn")).performClick();
		Intent page = shadowOf(reg).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(str("E758_PrivacyUrl"), page.getStringExtra("1758sdk_url"));
		// The privacy page opens in WebViewActivity with its close button shown.
		assertTrue(page.getBooleanExtra("showClose", false));
	}

	@Test
	public void facebookLoginButtonLogsInOnTheServerAndStoresTheFlag() throws Exception {
		SdkTest.server();
		MemberLoginActivity form = loginForm();
		form.findViewById(id("com_torretix_sdk_fb_login_button")).performClick();
		Intent toFacebook = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(FacebookActivity.class.getName(), toFacebook.getComponent().getClassName());
		// Feeds the built Facebook answer back as if FacebookActivity had returned it.
		shadowOf(form).receiveResult(toFacebook, Activity.RESULT_OK, facebookAnswer(toFacebook, "fb-2001", "fb-token-2001"));
		waitFor(form::isFinishing);

		// A Facebook login's account id is "facebook_" followed by the Facebook user id.
		assertLoggedIn(shadowOf(form).getResultIntent(), "facebook_fb-2001");
		assertTrue(Util.isFacebookLogin(app()));
		assertFalse(Util.isGoogleLogin(app()));
		assertEquals("fb-token-2001", Util.getPString(app(), "fbToken"));
		String sent = GameServer.requests().get(0);
		// The first request GameServer received carries the provider, the Facebook user id and the
		// user token.
		assertTrue(sent, sent.contains("provider=facebook&accountId=fb-2001&") && sent.contains("&fbUserToken=fb-token-2001&"));
	}

	@Test
	public void refusedFacebookLoginsGiveNoLogin() throws Exception {
		SdkTest.server();
		MemberLoginActivity form = loginForm();
		form.findViewById(id("com_torretix_sdk_fb_login_button")).performClick();
		Intent toFacebook = shadowOf(form).getNextStartedActivityForResult().intent;
		String loginUrl = Settings.MEMBER_LOGIN_URL;
		// Points the login at a path that refuses, and restores the real URL in finally so later
		// tests use it even if a check fails.
		Settings.MEMBER_LOGIN_URL = Settings.SERVER + "/api/Member/Refused";
		try {
			shadowOf(form).receiveResult(toFacebook, Activity.RESULT_OK, facebookAnswer(toFacebook, "fb-2002", "fb-token-2002"));
			// The Facebook token exists as soon as Facebook answers, before the game server
			// refuses.
			assertNotNull(AccessToken.getCurrentAccessToken());
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
		} finally {
			Settings.MEMBER_LOGIN_URL = loginUrl;
		}
		assertEquals(str("com_torretix_sdk_loginfaild"), dialogText());
		// After the refusal the Facebook token is gone again and no Facebook flag is stored.
		assertNull(AccessToken.getCurrentAccessToken());
		assertFalse(form.isFinishing());
		assertFalse(Util.isFacebookLogin(app()));

		com.torretix.sdk.unity.MainActivity unity = Robolectric.buildActivity(com.torretix.sdk.unity.MainActivity.class).setup().get();
		// An empty Facebook user id makes FbLoginActivity fail with no login stored.
		unity.doFBLogin("", "fb-token-2003");
		Intent toFbLogin = shadowOf(unity).getNextStartedActivityForResult().intent;
		FbLoginActivity fbLogin = start(FbLoginActivity.class, toFbLogin);
		waitFor(fbLogin::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fbLogin).getResultCode());
		assertEquals("FB Login Failed", shadowOf(fbLogin).getResultIntent().getStringExtra("ReturnMsg"));
		shadowOf(unity).receiveResult(toFbLogin, Activity.RESULT_CANCELED, shadowOf(fbLogin).getResultIntent());
		// Unity gets exactly one message, with "LoginFaild" as its second element.
		assertEquals("LoginFaild", UnityPlayer.getSentMessages().get(0)[1]);
		assertEquals(1, UnityPlayer.getSentMessages().size());
		assertEquals("", Util.getPString(app(), "user_info"));
	}

	@Test
	public void googleSignInButtonLogsInWithTheDeviceAccountAndStoresTheFlag() throws Exception {
		SdkTest.server();
		// The Facebook flag is set first so the test can show that a Google login clears it.
		Util.setPString(app(), "isFacebookLogin", "1");
		MemberLoginActivity form = loginForm();
		form.findViewById(id("com_torretix_sdk_google_login_button")).performClick(); // no Google account yet
		// Runs the main looper's queued work, so the first click has finished before the loading
		// view is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(android.view.View.GONE, form.findViewById(id("com_torretix_sdk_login_loading")).getVisibility());
		// Adds a Google account to the device's AccountManager; the second click signs in with it.
		shadowOf(AccountManager.get(app())).addAccount(new Account("player@gmail.example", "com.google"));
		form.findViewById(id("com_torretix_sdk_google_login_button")).performClick();
		waitFor(form::isFinishing);

		// A Google login's account id is "google_" followed by the account name.
		assertLoggedIn(shadowOf(form).getResultIntent(), "google_player@gmail.example");
		assertTrue(Util.isGoogleLogin(app()));
		assertFalse(Util.isFacebookLogin(app()));
	}

	@Test
	public void unityFacebookLoginWithTheGamesTokenSendsLoginOk() throws Exception {
		SdkTest.server();
		com.torretix.sdk.unity.MainActivity unity = Robolectric.buildActivity(com.torretix.sdk.unity.MainActivity.class).setup().get();
		unity.doFBLogin("fb-3001", "fb-token-3001");
		Intent toFbLogin = shadowOf(unity).getNextStartedActivityForResult().intent;
		FbLoginActivity fbLogin = start(FbLoginActivity.class, toFbLogin);
		waitFor(fbLogin::isFinishing);

		Intent result = shadowOf(fbLogin).getResultIntent();
		assertLoggedIn(result, "facebook_fb-3001");
		// The token passed in by the game is the one sent to the server.
		assertTrue(GameServer.requests().get(0).endsWith("&fbUserToken=fb-token-3001"));
		shadowOf(unity).receiveResult(toFbLogin, shadowOf(fbLogin).getResultCode(), result);
		List<String[]> sent = UnityPlayer.getSentMessages();
		assertEquals(1, sent.size());
		assertEquals("LoginOk", sent.get(0)[1]);
		// The LoginOk payload is otp, uid and account id, joined by "|".
		assertEquals(result.getStringExtra("E758_otp") + "|" + result.getStringExtra("E758_uid") + "|facebook_fb-3001", sent.get(0)[2]);
	}

	@Test
	public void cocosLogoutClearsLoginAndFacebookThenPurchaseIsInvalidUser() throws Exception {
		SdkTest.server();
		// A saved login, both provider flags and a Facebook token are set up so the test can check
		// that logout clears every one of them.
		SdkTest.saveLogin(GameServer.addAccount("player01", "secret01"));
		Util.setPString(app(), "isGoogleLogin", "1");
		Util.setPString(app(), "isFacebookLogin", "1");
		FacebookSdk.sdkInitialize(app());
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", str("facebook_app_id"), "fb-4001", null, null, null, null, null, null));
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();

		// The logout callback runs once and the bridge activity finishes.
		JniHelper.logout(game, () -> heard.add("logged out"), false);
		com.torretix.sdk.cocos2d.MainActivity bridge = SdkTest.cocosBridge(game);
		assertEquals("[logged out]", heard.toString());
		assertTrue(bridge.isFinishing());
		assertEquals("", Util.getPString(app(), "user_info"));
		assertFalse(Util.isGoogleLogin(app()));
		assertFalse(Util.isFacebookLogin(app()));
		assertNull(AccessToken.getCurrentAccessToken());

		PurchaseActivity purchase = start(PurchaseActivity.class, new Intent(app(), PurchaseActivity.class).putExtra("facExtra", "order-1"));
		waitFor(purchase::isFinishing);
		// With no stored login, the purchase ends with ReturnMsgNo -2 and "invalid user".
		assertEquals(-2, shadowOf(purchase).getResultIntent().getIntExtra("ReturnMsgNo", 0));
		assertEquals("invalid user", shadowOf(purchase).getResultIntent().getStringExtra("ReturnMsg"));
	}
}
