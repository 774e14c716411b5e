/*
 * Exchanges a Facebook user id and access token, passed in the launching intent, for a member
 * session from the login server, then hands the outcome back to the caller through setResult.
 * onCreate reads the game and fac values from string resources, then starts a thread that waits
 * about half a second and posts fbLoginTask to the UI thread. The task's background step sends a
 * SHA-256 signed request and stores otp, aid and uid from the JSON reply in fields. Its
 * onPostExecute then reads those fields, saves them with a second hash to preferences and finishes
 * the activity with RESULT_OK or RESULT_CANCELED.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.torretix.sdk.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class FbLoginActivity extends Activity {
	private Thread splashTread; 
	private Activity mActivity;
	private Context mContext;
	
	private String _gameId;
	private String _facId;
	private String _facKey;
	private String _fbToken;
	private String _fbUserId;

	String _userOtp;
	String _aid; 
	int _uid; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is looked up by name at runtime, so the host app must ship a layout with
		// exactly this name.
		setContentView(this.getResources().getIdentifier("com_torretix_sdk_activity_loading", "layout", getPackageName())); 
		
		mContext = this;
		mActivity = this;
    	// The SDK is initialised before activateApp, which takes the app id from the string
    	// resource named facebook_app_id.
    	FacebookSdk.sdkInitialize(mContext);
    	AppEventsLogger.activateApp(this, this.getResources().getString(this.getResources().getIdentifier("facebook_app_id", "string", getPackageName())));
		
		this._gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		this._facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		// _facKey is appended last in both hashed strings built by fbLoginTask.
		this._facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));

		/*
		 * GET PASSING MESSAGE
		 */
		Bundle b = getIntent().getExtras();
		// A missing key yields an empty string rather than null.
		this._fbToken = b.getString("fbToken", "");
		this._fbUserId = b.getString("fbUserId", "");
		
		splashTread = new Thread() {
			@Override
			public void run() {
				try {
					// wait(500) needs the monitor of the thread object, hence synchronized (this);
					// any exception here, such as an interrupt, finishes the activity with
					// ReturnMsgNo -91.
					synchronized (this) { 
						wait(500); 
						// AsyncTask.execute must run on the UI thread, so the task is posted there
						// instead of being started from this thread.
						runOnUiThread(new Runnable() {
							public void run() {
								new fbLoginTask().execute();
							}
						});
					} 
				} catch (Exception ex) { 
					Intent returnIntent = new Intent();
					returnIntent.putExtra("ReturnMsgNo", -91);
					returnIntent.putExtra("ReturnMsg", "system error:"+ ex.getMessage());
					setResult(RESULT_CANCELED, returnIntent);     
					finish();
				}
			} 
		};
		splashTread.start();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * stop 
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	// login with facebook
	private class fbLoginTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			String _timestamp = Util.timestamp();
			String _userIp = Util.getIPAddress(true);
			String h = "";
			try {
				// Signed string is facId + "facebook" + fbUserId + ip + timestamp + facKey; if
				// hashing throws, h stays empty and the request is still sent.
				h = Util.sha256(_facId + "facebook" + _fbUserId + _userIp + _timestamp + _facKey);
			}catch (NoSuchAlgorithmException e3){
			}catch (UnsupportedEncodingException e3){
			}

			
			Boolean b;
			try {
				// accountPwd and extraData are sent empty, and the values are joined into the
				// query without URL encoding.
				String url = Settings.MEMBER_LOGIN_URL + "?facId=" + _facId + "&provider=facebook&accountId=" + _fbUserId + "&accountPwd=&userIp=" + _userIp
							+ "&timestamp=" + _timestamp + "&extraData=" + "&hash=" + h + "&fbUserToken=" + _fbToken;
				String retSrc = Util.getJson(url);
				JSONObject json = new JSONObject(retSrc);
				int ReturnMsgNo = json.getInt("ReturnMsgNo");
				// Only ReturnMsgNo 1 counts as success; any other number, an I/O error, bad JSON
				// or a missing key gives false.
				if (ReturnMsgNo == 1) {//success
					_userOtp = json.getString("otp");
					_aid = json.getString("aid");
					_uid = json.getInt("uid");
					b = true;
				} else{
					b = false;
				}
			}catch(IOException e){
				b = false;
			}catch(Exception e){
				b = false;
			}
			
			return b;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {

			// Every failure of the task reaches the caller as ReturnMsgNo -1 with RESULT_CANCELED.
			if (!result){
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo", -1);
				returnIntent.putExtra("ReturnMsg", "FB Login Failed");
				setResult(RESULT_CANCELED, returnIntent);     
				mActivity.finish();
				return;
			}

			//save user info to SharedPreferences
			String h = "";
			try{
				// The stored hash covers facId + gameId + otp + aid + uid + facKey, saved as
				// "otp,aid,uid,hash", for example "abc,a1,42,<hash>".
				h = Util.sha256(_facId + _gameId + _userOtp + _aid + _uid + _facKey);
			}catch (NoSuchAlgorithmException e){
			}catch (UnsupportedEncodingException e){
			}
			Util.setPString(mContext, "user_info", _userOtp + "," + _aid + "," + _uid + "," + h);
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("ReturnMsgNo", 1);
			returnIntent.putExtra("E758_otp", _userOtp);
			// uid is sent as a String, not an int.
			returnIntent.putExtra("E758_uid", String.valueOf(_uid));
			returnIntent.putExtra("E758_aid", _aid);
			setResult(Activity.RESULT_OK,returnIntent);     
			mActivity.finish();
			
	
    
		}
	}// end check fb login




}
