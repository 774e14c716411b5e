package com.valtano.webview;

import android.content.Context;
import android.util.Log;

/**
 * Opens WydWebViewUtils pages and hands their close on to the game through its CloseListener.
 */
public class WydWebView {
	private static final String TAG = "WydWebView";

	private static WydWebView instance = null;

	/**
	 * Set by the game to learn that a page was closed.
	 */
	public interface CloseListener {
		void onClose(String msg);
	}

	private CloseListener mCloseListener = null;

	public static synchronized WydWebView getInstance() {
		if (instance == null) {
			instance = new WydWebView();
		}
		return instance;
	}

	public void setCloseListener(CloseListener listener) {
		mCloseListener = listener;
	}

	/**
	 * Shows url in a WydWebViewUtils dialog. Call it on the main thread.
	 */
	public void show(Context context, String url) {
		new WydWebViewUtils(context, url).show();
	}

	public void onCloseCallBack(String msg) {
		Log.d(TAG, "onCloseCallBack: " + msg);
		if (mCloseListener != null) {
			mCloseListener.onClose(msg);
		}
	}
}
