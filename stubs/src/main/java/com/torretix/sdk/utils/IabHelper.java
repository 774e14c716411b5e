// Stand-in for the Google Play in-app billing helper IabHelper (no Play billing service here): setup
// succeeds; the purchase flow answers unpaid (a failure IabResult, response 1, and no Purchase)
// unless a test has called setPaidForTesting(true): then it answers with a Purchase of the asked SKU
// (a new order id, the original JSON {orderId, packageName, productId, purchaseTime, purchaseState,
// developerPayload, purchaseToken} and as signature the URL-safe Base64, without padding, of the
// SHA-256 of that JSON), which stays owned until consumeAsync consumes it. Every answer is posted to
// the main looper and is dropped once dispose() was called. No purchase screen is started, so
// handleActivityResult never has a result to take (it returns false).
package com.torretix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
	static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static volatile boolean sPaidForTesting;
	private static int sOrderCount;
	/** Order ids of purchases bought and not yet consumed. */
	private static final Set<String> sOwnedOrders = new HashSet<String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone;
	private boolean mDisposed;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		Log.d(TAG, "billing helper created, public key of " + base64PublicKey.length() + " chars");
	}

	/** Test hook: whether the purchase flow answers paid. Default false (unpaid). */
	public static void setPaidForTesting(boolean paid) {
		sPaidForTesting = paid;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		post(new Runnable() {
			@Override
			public void run() {
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, final String extraData) {
		checkNotDisposed();
		if (!mSetupDone) {
			throw new IllegalStateException("IabHelper setup is not done");
		}
		Log.d(TAG, "purchase flow for " + sku + " (request code " + requestCode + ")");
		post(new Runnable() {
			@Override
			public void run() {
				if (!sPaidForTesting) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid: " + sku), null);
					return;
				}
				Purchase purchase;
				try {
					purchase = buy(sku, extraData);
				} catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase failed: " + e), null);
					return;
				}
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkNotDisposed();
		post(new Runnable() {
			@Override
			public void run() {
				boolean owned;
				synchronized (sOwnedOrders) {
					owned = sOwnedOrders.remove(purchase.getOrderId());
				}
				if (owned) {
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
				} else {
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
				}
			}
		});
	}

	/** The stand-in starts no purchase screen, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		Log.d(TAG, "disposing");
		mDisposed = true;
		mSetupDone = false;
	}

	private Purchase buy(String sku, String developerPayload) throws JSONException, NoSuchAlgorithmException, UnsupportedEncodingException {
		int n;
		synchronized (sOwnedOrders) {
			n = ++sOrderCount;
		}
		String orderId = String.format(Locale.US, "GPA.0000-0000-0000-%05d", n);
		long time = System.currentTimeMillis();
		JSONObject json = new JSONObject();
		json.put("orderId", orderId);
		json.put("packageName", mContext.getPackageName());
		json.put("productId", sku);
		json.put("purchaseTime", time);
		json.put("purchaseState", 0);
		json.put("developerPayload", developerPayload == null ? "" : developerPayload);
		json.put("purchaseToken", base64Sha256(orderId + ":" + sku + ":" + time));
		String originalJson = json.toString();
		Purchase purchase = new Purchase(originalJson, base64Sha256(originalJson));
		synchronized (sOwnedOrders) {
			sOwnedOrders.add(orderId);
		}
		return purchase;
	}

	private static String base64Sha256(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
		return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	private void post(final Runnable r) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed) {
					r.run();
				}
			}
		});
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of");
		}
	}
}
