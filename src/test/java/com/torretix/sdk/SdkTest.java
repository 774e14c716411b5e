package com.torretix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torretix.sdk.utils.Util;
import com.torretix.stubs.server.GameServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: resource lookups, the server stand-in, a saved login, waiting for background work. */
public final class SdkTest {
	private SdkTest() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static int id(String name) {
		return app().getResources().getIdentifier(name, "id", app().getPackageName());
	}

	/** Creates, starts and resumes the activity from the intent, as Android does for a started activity. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The cocos2d bridge that a JniHelper call started from the game's activity. */
	public static com.torretix.sdk.cocos2d.MainActivity cocosBridge(Activity game) {
		return start(com.torretix.sdk.cocos2d.MainActivity.class, shadowOf(game).getNextStartedActivity());
	}

	public static String str(String name) {
		return app().getString(app().getResources().getIdentifier(name, "string", app().getPackageName()));
	}

	/** Starts the server stand-in (once) with a fresh state. */
	public static void server() {
		GameServer.reset();
	}

	/** Stores the login record of a server account as a login does: otp,aid,uid,hash. */
	public static void saveLogin(int uid) throws Exception {
		JSONObject a = GameServer.account(uid);
		String otp = a.getString("otp"), aid = a.getString("aid"), id = String.valueOf(uid);
		String hash = Util.sha256(str("E758_fac_id") + str("E758_game_id") + otp + aid + id + str("E758_fac_key"));
		Util.setPString(app(), "user_info", otp + "," + aid + "," + id + "," + hash);
	}

	public interface Condition {
		boolean holds();
	}

	/** Runs the main looper until the condition holds (background tasks talk to the server for real). */
	public static void waitFor(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
