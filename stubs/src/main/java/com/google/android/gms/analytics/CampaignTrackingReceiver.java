// Stand-in for Google Play services' CampaignTrackingReceiver (com.google.android.gms.analytics): the
// install referrer broadcast's "referrer" extra is recorded (readable with getReferrers) and logged.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	private static final List<String> sReferrers = new ArrayList<String>();

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null) {
			return;
		}
		synchronized (sReferrers) {
			sReferrers.add(referrer);
		}
		Log.d("GoogleAnalytics", "campaign referrer: " + referrer);
	}

	/** Test hook: the referrers received so far, in order. */
	public static List<String> getReferrers() {
		synchronized (sReferrers) {
			return new ArrayList<String>(sReferrers);
		}
	}

	/** Test hook: forgets every referrer. */
	public static void clearReferrers() {
		synchronized (sReferrers) {
			sReferrers.clear();
		}
	}
}
