// Stand-in for the WYD passport framework's IWYDAccount (com.privelix.passport): the account side of a
// passport plug-in, built on the main activity; the framework calls initSDK with its configuration and
// passes the game's account calls on to it.
package com.privelix.passport;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class IWYDAccount {
	static final String TAG = "IWYDAccount";

	protected Context context;

	public IWYDAccount(Context context) {
		this.context = context;
	}

	public abstract void initSDK(String info);

	public abstract boolean login(String params);

	public boolean logout(String params) {
		Log.i(TAG, "logout " + params);
		return true;
	}

	public abstract void ValidationResultCallback(String result);

	public abstract void enterPlatform(String info);

	public abstract void appUpdate(String info);

	public void others(String message) {
		Log.i(TAG, "others " + message);
	}

	public static Activity getMainActivity() {
		return ASynPassport.getMainActivity();
	}

	public static ASynPassport getCurrentPasspor() {
		return ASynPassport.getCurrentPasspor();
	}
}
