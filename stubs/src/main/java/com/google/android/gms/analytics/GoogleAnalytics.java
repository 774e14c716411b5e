// Stand-in for Google Play services' GoogleAnalytics (com.google.android.gms.analytics): each
// reportActivityStart records the activity's screen (readable with getReportedScreens), each
// reportPurchase the purchase event (readable with getReportedPurchases).
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
	static final String TAG = "GoogleAnalytics";
	private static GoogleAnalytics sInstance;

	private final List<String> mScreens = new ArrayList<String>();
	private final List<String[]> mPurchases = new ArrayList<String[]>();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public void reportActivityStart(Activity activity) {
		String screen = activity.getClass().getName();
		synchronized (mScreens) {
			mScreens.add(screen);
		}
		Log.d(TAG, "screen start: " + screen);
	}

	public void reportActivityStop(Activity activity) {
		Log.d(TAG, "screen stop: " + activity.getClass().getName());
	}

	public void reportPurchase(String store, String transactionId, int price, String sku, String name) {
		synchronized (mPurchases) {
			mPurchases.add(new String[] { store, transactionId, String.valueOf(price), sku, name });
		}
		Log.d(TAG, "purchase: " + store + " " + transactionId + " " + price + " " + sku + " " + name);
	}

	/** Test hook: the class names of the reported screens, in report order. */
	public List<String> getReportedScreens() {
		synchronized (mScreens) {
			return new ArrayList<String>(mScreens);
		}
	}

	/** Test hook: the reported purchases, each {store, transactionId, price, sku, name}, in order. */
	public List<String[]> getReportedPurchases() {
		synchronized (mPurchases) {
			return new ArrayList<String[]>(mPurchases);
		}
	}

	/** Test hook: forgets every reported screen and purchase. */
	public void clearReports() {
		synchronized (mScreens) {
			mScreens.clear();
		}
		synchronized (mPurchases) {
			mPurchases.clear();
		}
	}
}
