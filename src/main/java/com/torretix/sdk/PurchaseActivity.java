/*
 * Shows a loading layout while a background thread waits 500 ms, reads the stored user_info
 * record, splits it into otp, aid, uid and hash, and recomputes the hash from the app's fac and
 * game strings. On a match it forwards to MemberPurchaseActivity with the facExtra value and the
 * result-forwarding flag. An empty record, a hash mismatch or a thrown exception finishes with an
 * error ReturnMsgNo under RESULT_OK.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torretix.sdk.utils.Util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class PurchaseActivity extends Activity {

	private Activity mActivity;
	private Context mContext;
	private String _gameId;
	private String _facId;
	private String _facKey;
	private String _facExtra;
	private Thread splashTread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("com_torretix_sdk_activity_loading", "layout", getPackageName()));
		mContext = this;
		mActivity = this;
		_gameId = 		getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		_facId = 		getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		_facKey = 		getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));
		// The launching intent must carry an extras bundle. Only the facExtra key may be absent,
		// in which case it defaults to "".
		_facExtra = 	this.getIntent().getExtras().getString("facExtra", "");
		
		splashTread = new Thread() {
			@Override
			public void run() {
				try {
					// wait() requires holding the monitor of the object waited on, which here is
					// the Thread itself, so this block works as a 500 ms pause.
					synchronized (this) {
						// Wait given period of time
						wait(500);
						String userInfo = Util.getPString(mContext, "user_info");
						if ("".equals(userInfo)){
							// 返回值
							Intent returnIntent = new Intent();
							returnIntent.putExtra("ReturnMsgNo", -2);
							returnIntent.putExtra("ReturnMsg", "invalid user");
							setResult(RESULT_OK, returnIntent);
							PurchaseActivity.this.finish();	
						}else{
							// Expects the four comma-separated fields that MemberRegActivity
							// writes. With fewer fields, info[3] throws, and the outer catch turns
							// that into -91.
							String[] info = userInfo.split(",");
							String otp 	= info[0];
							String aid 	= info[1];
							String uid 	= info[2];
							String hash = info[3];
							String h = "";
							try {
								h = Util.sha256(_facId + _gameId + otp + aid + uid + _facKey);
							} catch (NoSuchAlgorithmException e) {
								// 返回值
								Intent returnIntent = new Intent();
								returnIntent.putExtra("ReturnMsgNo", -81);
								returnIntent.putExtra("ReturnMsg", "system error");
								setResult(RESULT_OK, returnIntent);
								PurchaseActivity.this.finish();

							} catch (UnsupportedEncodingException e) {
								// 返回值
								Intent returnIntent = new Intent();
								returnIntent.putExtra("ReturnMsgNo", -82);
								returnIntent.putExtra("ReturnMsg", "system error");
								setResult(RESULT_OK, returnIntent);
								PurchaseActivity.this.finish();
							}
							// The stored hash must equal one computed from the same values in the
							// same order. Changing any stored field makes them differ and returns
							// -3 "hash error".
							if (!h.equals(hash)){
								// 返回值
								Intent returnIntent = new Intent();
								returnIntent.putExtra("ReturnMsgNo", -3);
								returnIntent.putExtra("ReturnMsg", "hash error");
								PurchaseActivity.this.setResult(RESULT_OK, returnIntent);
								PurchaseActivity.this.finish();
							}else{
								doPurchase();
							}
						}
						
					}
				} catch (Exception e) {
					// 返回值
					Intent returnIntent = new Intent();
					returnIntent.putExtra("ReturnMsgNo", -91);
					returnIntent.putExtra("ReturnMsg", "system error");
					setResult(RESULT_OK, returnIntent);
					PurchaseActivity.this.finish();
				}
			}
		};
		splashTread.start();

	}
	private void doPurchase(){
		Intent i = new Intent(mContext, MemberPurchaseActivity.class); 
		// FLAG_ACTIVITY_FORWARD_RESULT passes this activity's caller on to MemberPurchaseActivity,
		// so its result goes straight back to that caller. This activity finishes right after the
		// launch.
		i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		Bundle bundle = new Bundle();
		bundle.putString("facExtra", _facExtra);
        i.putExtras(bundle);
		startActivity(i); 
        mActivity.finish();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	protected void onResume() {
		super .onResume();
		Util.screenTracker(this);
	}

}
