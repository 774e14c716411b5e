/*
 * Opens a server page in the shared WydWebView dialog over a plain activity. It then clicks the
 * first ImageView in the dialog's view tree and prints the loaded URL, any close message and
 * whether the dialog still shows. The close listener lives on the getInstance object, so it is set
 * before show and cleared to null at the end.
 */
package com.torretix.sdk.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.torretix.stubs.server.GameServer;
import com.valtano.webview.WydWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The web dialog library: a game opens a page in it, the player taps its close icon, the game hears the close. */
@RunWith(RobolectricTestRunner.class)
public class WebDialogExample {

	@Test
	public void openAndClose() {
		String url = GameServer.start() + "/fb/share";
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		WydWebView.getInstance().setCloseListener(new WydWebView.CloseListener() {
			public void onClose(String msg) { System.out.println("onCloseCallBack \"" + msg + "\""); }
		});
		WydWebView.getInstance().show(game, url);

		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("showing " + shadowOf(find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		find(dialog.getWindow().getDecorView(), ImageView.class).performClick();
		// Idling the main looper runs any work the click posted before isShowing is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("dialog showing: " + dialog.isShowing());
		WydWebView.getInstance().setCloseListener(null);
	}

	/**
	 * Depth-first: returns v if it matches, else the first match among its children in index
	 * order, else null.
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
}
