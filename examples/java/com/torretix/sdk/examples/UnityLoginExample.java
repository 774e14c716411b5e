package com.torretix.sdk.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torretix.sdk.unity.MainActivity;
import com.torretix.stubs.server.GameServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A Unity game's part in a login: call doLogin() on the SDK's activity and print each UnitySendMessage it gets. */
@RunWith(RobolectricTestRunner.class)
public class UnityLoginExample {

	@Test
	public void login() throws Exception {
		GameServer.start(); // the server stand-in; its catalogue registers player1 / secret1
		MainActivity unity = Robolectric.buildActivity(MainActivity.class).setup().get();
		unity.doLogin();

		Intent request = shadowOf(unity).getNextStartedActivityForResult().intent;
		Activity form = LoginScreens.run(request, "player1", "secret1");
		shadowOf(unity).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		for (String[] m : UnityPlayer.getSentMessages()) {
			System.out.println("UnitySendMessage " + m[0] + " " + m[1] + " " + m[2]);
		}
	}
}
