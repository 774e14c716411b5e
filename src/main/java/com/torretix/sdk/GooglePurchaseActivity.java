/*
 * Shows a loading layout, then on a background thread checks the locally stored user record before
 * handing a purchase on to GoogleBillingActivity. The record, read with Util.getPString under the
 * key user_info, is split on commas into otp, aid, uid and a stored hash. A SHA-256 over _facId,
 * _gameId, those three fields and _facKey is compared with the stored hash. On a match, doPurchase
 * forwards the product and order ids; in the other cases it sets a result with ReturnMsgNo and
 * ReturnMsg and finishes.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torretix.sdk.utils.Util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class GooglePurchaseActivity extends Activity {
	private Context mContext;
	private Activity mActivity;
	private Thread splashTread;
	
	private String _gameId;
	private String _facId;
	private String _facKey;
	private String _gPrdId;
	private String _gOrdId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("com_torretix_sdk_activity_loading", "layout", getPackageName()));
		mContext = this;
		mActivity = this;
	    
		_gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		_facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		_facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));
		
		// The caller must start this activity with extras; a missing gPrdId or gOrdId key falls
		// back to an empty string.
		Bundle b = getIntent().getExtras();
		_gPrdId = b.getString("gPrdId","");
		_gOrdId = b.getString("gOrdId", "");
		
		splashTread = new Thread() {
			@Override
			public void run() {
				try {
					synchronized(this){
						// Holds the thread's own monitor and waits about half a second before the
						// check runs.
						wait(500);
						String user_info = Util.getPString(mContext, "user_info");
						if( user_info == "" ){
							Intent returnIntent = new Intent();
							returnIntent.putExtra("ReturnMsgNo", -2);
							returnIntent.putExtra("ReturnMsg", "invalid user");
							setResult(RESULT_OK, returnIntent);
							finish();
						}else{
							// Expects exactly the layout otp,aid,uid,hash; a record with fewer
							// fields throws ArrayIndexOutOfBoundsException, which the outer catch
							// reports as -91.
							String[] userinfo = user_info.split(",");
							String _userOtp = userinfo[0];
							String _aid = userinfo[1];
							String _uid = userinfo[2];
							String _hash = userinfo[3];
							
							String _chash = "";
							try {
								_chash = Util.sha256(_facId + _gameId + _userOtp + _aid + _uid + _facKey);
							} catch (NoSuchAlgorithmException e) {
								Intent returnIntent = new Intent();
								returnIntent.putExtra("ReturnMsgNo", -81);
								returnIntent.putExtra("ReturnMsg", "system error");
								setResult(RESULT_OK, returnIntent);
								finish();
							} catch (UnsupportedEncodingException e) {
								Intent returnIntent = new Intent();
								returnIntent.putExtra("ReturnMsgNo", -82);
								returnIntent.putExtra("ReturnMsg", "system error");
								setResult(RESULT_OK, returnIntent);
								finish();
							}
							
							// A recomputed hash that differs from the stored one is answered with
							// ReturnMsgNo -3; only a match goes on to the purchase.
							if( !_chash.equals(_hash) ){
								Intent returnIntent = new Intent();
								returnIntent.putExtra("ReturnMsgNo", -3);
								returnIntent.putExtra("ReturnMsg", "error hash value");
								setResult(RESULT_OK, returnIntent);
								finish();
							}else{
								doPurchase();
							}
						}
						
					}
				} catch(Exception e) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("ReturnMsgNo", -91);
					returnIntent.putExtra("ReturnMsg", "system error");
					setResult(RESULT_OK, returnIntent);
					finish();
				} 
			}
		};
		splashTread.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Leaving the screen ends the flow: the caller gets RESULT_CANCELED with ReturnMsgNo -81.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("ReturnMsgNo", -81);
		returnIntent.putExtra("ReturnMsg", "system error");
		setResult(RESULT_CANCELED, returnIntent);
		mActivity.finish();
	}
	

	private void doPurchase() {
        Intent loadingAction = new Intent(mContext, GoogleBillingActivity.class);
        // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to
        // GoogleBillingActivity, so its result reaches whoever started this one.
        loadingAction.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        Bundle b = new Bundle();
        b.putString("gPrdId", GooglePurchaseActivity.this._gPrdId); 
        b.putString("gOrdId",GooglePurchaseActivity.this._gOrdId ); 
        loadingAction.putExtras(b);
        startActivity(loadingAction);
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

	
}
