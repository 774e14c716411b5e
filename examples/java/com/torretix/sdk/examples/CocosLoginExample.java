/*
 * Drives one whole login from a game's side under Robolectric. JniHelper.login starts the SDK's
 * bridge activity from a plain game activity. The test builds that bridge from the started intent,
 * runs its for-result request through LoginScreens.run as player1, and hands the form's result
 * back to the bridge, whose listener prints the outcome. Each step reads the intent the step
 * before started, so the order is fixed.
 */
package com.torretix.sdk.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torretix.sdk.cocos2d.JniHelper;
import com.torretix.sdk.cocos2d.LoginListener;
import com.torretix.sdk.cocos2d.MainActivity;
import com.torretix.stubs.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A cocos2d game's part in a login: call JniHelper.login and print what its listener is told. */
@RunWith(RobolectricTestRunner.class)
public class CocosLoginExample {

	@Test
	public void login() throws Exception {
		GameServer.start(); // the server stand-in; its catalogue registers player1 / secret1
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		JniHelper.login(game, new LoginListener() {
			public void cocoMemberLoginSuccess(String userId, String accessId, String otp) {
				System.out.println("cocoMemberLoginSuccess uid=" + userId + " aid=" + accessId + " otp=" + otp);
			}

			public void cocoMemberLoginFaild() {
				System.out.println("cocoMemberLoginFaild");
			}
		}, false);

		MainActivity bridge = Robolectric.buildActivity(MainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		Intent request = shadowOf(bridge).getNextStartedActivityForResult().intent;
		Activity form = LoginScreens.run(request, "player1", "secret1");
		// receiveResult delivers the form's result code and data as the bridge's answer to
		// request.
		shadowOf(bridge).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}
}
