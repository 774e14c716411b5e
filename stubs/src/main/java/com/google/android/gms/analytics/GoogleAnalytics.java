// Stand-in for Google Play services' GoogleAnalytics (com.google.android.gms.analytics): each screen
// start and stop and each purchase event is recorded in the log.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
	static final String TAG = "GoogleAnalytics";
	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public void reportActivityStart(Activity activity) {
		Log.d(TAG, "screen start: " + activity.getClass().getName());
	}

	public void reportActivityStop(Activity activity) {
		Log.d(TAG, "screen stop: " + activity.getClass().getName());
	}

	public void reportPurchase(String store, String transactionId, int price, String sku, String name) {
		Log.d(TAG, "purchase: " + store + " " + transactionId + " " + price + " " + sku + " " + name);
	}
}
