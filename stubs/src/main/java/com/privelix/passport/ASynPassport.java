// Stand-in for the WYD passport framework's ASynPassport (com.privelix.passport): the base of a
// passport plug-in. The host program (see wyd.adapter.WydHost) sets the main activity and the SDK
// configuration, creates the plug-in's passport with the native object's address (it becomes the
// current passport), gives it the game's delegate and calls init(). init() hands the plug-in's account
// and purchase to initSDK(PPHandler), which initialises both with the configuration; the game's
// calls (login, logout, others, startPurchase) then go to them.
package com.privelix.passport;

import android.app.Activity;
import android.util.Log;

import com.privelix.handler.PPHandler;

public abstract class ASynPassport {
	static final String TAG = "ASynPassport";

	private static Activity sMainActivity;
	private static String sSDKConfig;
	private static ASynPassport sCurrentPassport;

	private PassportDelegate mDelegate;
	private PPHandler mHandler;
	private String mLoginUin = "";

	public ASynPassport(long cppObjAddr) {
		Log.i(TAG, getClass().getSimpleName() + " created for native object " + cppObjAddr);
		sCurrentPassport = this;
	}

	public abstract void init();

	protected void initSDK(PPHandler handler) {
		mHandler = handler;
		handler.getAccount().initSDK(sSDKConfig);
		handler.getPurchase().initSDK(sSDKConfig);
	}

	public static Activity getMainActivity() {
		return sMainActivity;
	}

	public static void setMainActivity(Activity activity) {
		sMainActivity = activity;
	}

	/** The JSON configuration given to the plug-in's account and purchase initSDK. */
	public static void setSDKConfig(String configJson) {
		sSDKConfig = configJson;
	}

	public static ASynPassport getCurrentPasspor() {
		return sCurrentPassport;
	}

	public PassportDelegate getDelegate() {
		return mDelegate;
	}

	public void setDelegate(PassportDelegate delegate) {
		mDelegate = delegate;
	}

	public String getLoginUin() {
		return mLoginUin;
	}

	public void setLoginUin(String uin) {
		mLoginUin = uin;
	}

	// The game's calls, handed to the plug-in's account and purchase.

	public boolean login(String params) {
		return mHandler.getAccount().login(params);
	}

	public boolean logout(String params) {
		return mHandler.getAccount().logout(params);
	}

	public void others(String message) {
		mHandler.getAccount().others(message);
	}

	public void startPurchase(String json) {
		mHandler.getPurchase().startPurchase(json);
	}
}
