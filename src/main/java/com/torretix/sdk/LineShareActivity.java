/*
 * Sends a text share straight to a chat-picker activity of the app whose package is PACKAGE_NAME,
 * then finishes. When Util.getInstalledApp reports that app missing, it returns ReturnMsgNo -1 to
 * the caller instead. Otherwise the text comes from an optional ShareMessage extra or the built-in
 * default.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torretix.sdk.utils.Util;

public class LineShareActivity extends Activity {
	public static final String PACKAGE_NAME  = "jp.naver.line.android";
	public static final String CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
	Context mContext;
	Activity mActivity;
	String ShareMessage = "1758Play 免費一起玩、免費領虛寶、免費拿獎勵，還能順手累積點數！？哪有這麼好康的事？";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		mActivity = this;
		
		boolean is_line = Util.getInstalledApp(mContext, PACKAGE_NAME);
		if( !is_line ) {
			// 回傳給遊戲
			Intent returnIntent = new Intent();
			returnIntent.putExtra("ReturnMsgNo", -1);
			returnIntent.putExtra("ReturnMsg", "沒有安裝 Line");
			setResult(RESULT_OK, returnIntent);
			mActivity.finish();
		}else{
			Bundle bundle = getIntent().getExtras();
			if( bundle != null ){
				// Without a "ShareMessage" extra the default text is kept.
				ShareMessage = bundle.getString("ShareMessage",ShareMessage);
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// The explicit component skips the system chooser and opens that app's chat selection
			// directly.
			shareIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
			shareIntent.setType("text/plain"); 
			shareIntent.putExtra(Intent.EXTRA_TEXT, ShareMessage);
			startActivity(shareIntent);
			// No result is set on this path, so the caller receives only the default result.
			finish();
		}
	}

}
