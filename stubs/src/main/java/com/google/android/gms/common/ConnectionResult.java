// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the outcome of
// a GoogleApiClient connection attempt, with the members this project calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mStatusCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		mStatusCode = statusCode;
		mResolution = resolution;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	/**
	 * Starts the resolution screen for result on the activity. Without a resolution nothing happens.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (!hasResolution()) {
			return;
		}
		activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}

	@Override
	public String toString() {
		String code = mStatusCode == SUCCESS ? "SUCCESS" : mStatusCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : String.valueOf(mStatusCode);
		return "ConnectionResult{statusCode=" + code + ", resolution=" + mResolution + "}";
	}
}
