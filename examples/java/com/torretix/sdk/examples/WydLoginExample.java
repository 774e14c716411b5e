package com.torretix.sdk.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.privelix.passport.ASynPassport;
import com.privelix.passport.PassportDelegate;
import com.privelix.passport.impl.Passport_TaoMi;
import com.torretix.sdk.LoginActivity;
import com.torretix.sdk.MemberLoginActivity;
import com.torretix.sdk.SdkTest;
import com.torretix.sdk.cocos2d.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import wyd.adapter.WydHost;

/**
 * Plays the WYD framework: its main activity starts the passport plug-in Passport_TaoMi, the game logs in
 * (the player signs in on the SDK's login form as player1) and logs out; prints each call the game's
 * delegate gets.
 */
@RunWith(RobolectricTestRunner.class)
public class WydLoginExample {

	@Test
	public void loginAndLogout() throws Exception {
		SdkTest.server();
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		String config = "{\"SDKInitConfig\":{\"AppKey\":\"app-key\"},\"SDKOtherConfig\":{\"iswebpay\":\"false\"}}";
		ASynPassport passport = WydHost.start(main, null, config, Passport_TaoMi.class, 1L, new PassportDelegate() {
			public void onLoginSuccess(String json) { System.out.println("onLoginSuccess " + json); }
			public void onLoginFail(String json) { System.out.println("onLoginFail " + json); }
			public void onLogoutSuccess(String json) { System.out.println("onLogoutSuccess \"" + json + "\""); }
			public void onProductPurchaseFail(String json) { System.out.println("onProductPurchaseFail " + json); }
			public void onCompleteTransaction(String json) { System.out.println("onCompleteTransaction " + json); }
		});

		passport.login("");
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity bridge = open(MainActivity.class);
		IntentForResult request = shadowOf(bridge).getNextStartedActivityForResult();
		final LoginActivity loading = open(LoginActivity.class);
		SdkTest.waitFor(() -> loading.isFinishing());
		final MemberLoginActivity form = open(MemberLoginActivity.class);
		((EditText) form.findViewById(SdkTest.id("com_torretix_member_Account"))).setText("player1");
		((EditText) form.findViewById(SdkTest.id("com_torretix_member_Pwd"))).setText("secret1");
		form.findViewById(SdkTest.id("member_login_btn")).performClick();
		SdkTest.waitFor(() -> form.isFinishing());
		// the form's result goes back (FORWARD_RESULT) to the bridge activity that asked for the login
		shadowOf(bridge).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		System.out.println("getLoginUin " + passport.getLoginUin());

		passport.logout("");
		shadowOf(Looper.getMainLooper()).idle();
		open(MainActivity.class);
		System.out.println("getLoginUin \"" + passport.getLoginUin() + "\"");
	}

	/** The activity the SDK started last, created as Android would. */
	private static <T extends Activity> T open(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
