/*
 * Hands every broadcast it receives to a new CampaignTrackingReceiver from the analytics library,
 * which reads the campaign data carried in the intent.
 */
package com.torretix.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class TrackingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	  CampaignTrackingReceiver campaignReceiver = new CampaignTrackingReceiver();
	  campaignReceiver.onReceive(context, intent);
	}
}
