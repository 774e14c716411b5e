package com.torretix.sdk.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torretix.sdk.LoginActivity;
import com.torretix.sdk.MemberLoginActivity;
import com.torretix.sdk.SdkTest;

import org.robolectric.Robolectric;

/**
 * Android's and the player's part in a login that a game started: Android opens LoginActivity, which hands over to
 * the login form (there is no saved login yet); the player types an account and a password and presses login.
 */
final class LoginScreens {
	private LoginScreens() {
	}

	/** Returns the form once it has finished: its result is what Android forwards to the game. */
	static Activity run(Intent request, String account, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		SdkTest.waitFor(login::isFinishing);
		final MemberLoginActivity form = Robolectric.buildActivity(MemberLoginActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		((EditText) form.findViewById(SdkTest.id("com_torretix_member_Account"))).setText(account);
		((EditText) form.findViewById(SdkTest.id("com_torretix_member_Pwd"))).setText(password);
		form.findViewById(SdkTest.id("member_login_btn")).performClick();
		SdkTest.waitFor(form::isFinishing);
		return form;
	}
}
