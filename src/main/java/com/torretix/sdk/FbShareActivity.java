/*
 * Opens a Facebook feed dialog for sharing: text, link, picture and app id come from intent extras
 * when present, otherwise from the field defaults. onCreate puts them into a dialog URL, starts
 * WebViewActivity with it and finishes at once. FLAG_ACTIVITY_FORWARD_RESULT passes
 * WebViewActivity's result to whoever started this activity. The other lifecycle overrides only
 * call super.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class FbShareActivity extends Activity {
	Activity mActivity;
	/**
	 * Each field is a default that a same-named extra replaces.
	 */
	String appId = "YOUR_FACEBOOK_APP_ID";
	String ShareMessage = "PlayHub 免費一起玩、免費領虛寶、免費拿獎勵，還能順手累積點數！？哪有這麼好康的事？";
	String ShareName = "PlayHub 一起玩吧";
	String ShareCaption = "玩遊戲、索虛寶、看攻略、解任務拿獎勵";
	String ShareLink = "https://play.google.com/store/apps/details?id=com.example.sharedgame";
	String ShareIcon = "http://image.playhub.example/cpi/icon/playhub.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mActivity = this;

		// The game's values (unity.MainActivity.doFBShare), each field's value being the default.
		Bundle b = getIntent().getExtras();
		// With no extras at all, every default is used.
		if (b != null) {
			appId = b.getString("appId", appId);
			ShareMessage = b.getString("ShareMessage", ShareMessage);
			ShareName = b.getString("ShareName", ShareName);
			ShareCaption = b.getString("ShareCaption", ShareCaption);
			ShareLink = b.getString("ShareLink", ShareLink);
			ShareIcon = b.getString("ShareIcon", ShareIcon);
		}
		
		// Each value goes through Uri.encode, so spaces, ampersands and non-ASCII text cannot
		// break the query; redirect_uri is fixed.
		String url = "https://www.facebook.com/dialog/feed?display=popup&app_id=" + Uri.encode(appId) 
					+ "&name=" + Uri.encode(ShareName)
					+ "&caption=" + Uri.encode(ShareCaption) 
					+ "&description=" + Uri.encode(ShareMessage)
					+ "&link=" + Uri.encode(ShareLink) 
					+ "&redirect_uri=http://www.playhub.example/fb/share/done"
					+ "&picture=" + Uri.encode(ShareIcon);
		Intent intent = new Intent(this, WebViewActivity.class);
		// Since this activity finishes right away, the forwarded flag is what lets the original
		// caller still receive a result.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		// WebViewActivity reads the URL from this extra key.
		intent.putExtra("1758sdk_url", url);
		mActivity.startActivity(intent);	
		mActivity.finish();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
 
	@Override
	protected void onResume() {
		super.onResume();
	}
 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
}
