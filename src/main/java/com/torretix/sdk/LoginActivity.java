/*
 * Runs the SDK login: it sets up Facebook and a Google API client, then stops if any of four
 * listed package names is installed, and otherwise asks a server whether the game is under
 * maintenance. If it is not, a delayed background thread validates the stored user_info record.
 * Without a valid record it hands off to MemberLoginActivity; with one, reLoginTask refreshes the
 * session on the server and rewrites the record. For Google logins it then connects the API
 * client, and onConnected ends the flow. Success opens AnnActivity, returns ReturnMsgNo 1 with
 * otp, uid and aid, and may start MemberCenterService.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.torretix.sdk.utils.MemberCenterService;
import com.torretix.sdk.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private Context mContext;
	private Activity mActivity;
	/**
	 * Request code for startResolutionForResult; onActivityResult reconnects only when this code
	 * comes back with RESULT_OK.
	 */
	private static final int RC_SIGN_IN = 7000;
	GoogleApiClient mGoogleApiClient;
	private Thread splashTread;
	
	CallbackManager callbackManager;
	
	

	private String _gameId;
	private String _facId;
	private String _facKey;

	/**
	 * Set by reLoginTask.onPostExecute from the server reply and read by onConnected; the splash
	 * thread declares locals with the same names, so its parsed values never reach these fields.
	 */
	String _userOtp;
	String _aid;
	String _uid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("com_torretix_sdk_activity_loading", "layout", getPackageName()));
		mContext = this;
		mActivity = this;
		
		FacebookSdk.sdkInitialize(mContext);
		AppEventsLogger.activateApp(this, getResources().getString(getResources().getIdentifier("facebook_app_id","string",getPackageName())));
		
		// Facebook login results that arrive in onActivityResult are passed to this manager.
		callbackManager = CallbackManager.Factory.create();


		// Built here but connected only after a successful re-login of a Google account or after a
		// sign-in resolution returns.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addScope(new Scope("profile"))
				.addScope(new Scope("email"))
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();

	    
		_gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		_facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		_facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));
		
		// Any one of these installed packages brings up a dialog the user cannot cancel; its OK
		// button only finishes, with no result set and no maintenance check.
		boolean isGameKoMe = Util.getInstalledApp(mContext, "org.sbtools.gamehack");
		boolean isArrowKingMe = Util.getInstalledApp(mContext, "cn.mm.gk");
		boolean isLuckyEgg = Util.getInstalledApp(mContext, "com.huluxia.gametools");
		boolean isBaoShou = Util.getInstalledApp(mContext, "com.paojiao.youxia");
		if( isGameKoMe || isArrowKingMe || isLuckyEgg || isBaoShou ){
			new AlertDialog.Builder(mContext)
					.setMessage(getResources().getString(getResources().getIdentifier("black_list_app", "string", getPackageName())))
					.setCancelable(false)
					.setTitle("Error")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							mActivity.finish();
						}
					})
					.show();
		}else{
			
			// Created here but started only from chkMaintainTask.onPostExecute, once maintenance
			// has been ruled out.
			splashTread = new Thread() {
				@Override
				public void run() {
					try {
						synchronized(this){
							wait(500);
							String user_info = Util.getPString(mContext, "user_info");
							if( user_info == "" ){
								doLogin();
								return;
							}
							
							// Same four-field layout that reLoginTask writes: otp, aid, uid, hash;
							// a shorter record throws and is reported as -91.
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
							
							// A record whose hash does not match falls back to a full login; the
							// purchase flow answers this case with -3 instead.
							if( !_chash.equals(_hash) ){
								doLogin();
							}else{
								new reLoginTask().execute();
							}
						}
					} catch(Exception e) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("ReturnMsgNo", -91);
						returnIntent.putExtra("ReturnMsg", "system error:" + e.getMessage());
						setResult(RESULT_OK, returnIntent);
						mActivity.finish();
					} 
				}
			};
			
			new chkMaintainTask().execute();
		}
	}

	/**
	 * login procedure
	 */
	private void doLogin() {
		Intent loadingAction = new Intent(mContext, MemberLoginActivity.class);
		// FLAG_ACTIVITY_FORWARD_RESULT makes MemberLoginActivity answer this activity's caller
		// directly.
		loadingAction.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		loadingAction.putExtra("1758sdk_gameId", _gameId);
		startActivity(loadingAction);
		mActivity.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the Facebook callback manager first; only RC_SIGN_IN with RESULT_OK
		// retries the Google connection.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK) {
			mGoogleApiClient.connect();
        }
		
		
	}

	@Override
	public void onConnected(Bundle bundle) {
		// With no current person the method does nothing and the activity stays open.
		if( Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
	        Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
	        currentPerson.getId();
	        Intent loadingAction = new Intent(mContext, AnnActivity.class);
	        loadingAction.putExtra("1758sdk_gameId", _gameId);
	        startActivity(loadingAction);
			
			// 回傳給遊戲
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra("ReturnMsgNo", 1);
	        returnIntent.putExtra("E758_otp", _userOtp);
	        returnIntent.putExtra("E758_uid", _uid);
	        returnIntent.putExtra("E758_aid",_aid);
	        setResult(RESULT_OK, returnIntent);
	        // The floating member menu service starts only while Settings.IsFloatMenuOpen is true.
	        if( Settings.IsFloatMenuOpen ){
				startService(new Intent(getApplication(), MemberCenterService.class));
			}
			mActivity.finish();
	    }
	}

	@Override
	public void onConnectionSuspended(int i) {
		
	}	
	
	class chkMaintainTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String s = "";
	          try {
	        	  // Any exception leaves s empty, and onPostExecute treats an empty reply as not
	        	  // under maintenance.
	        	  String _url = Settings.CHECK_GAME_MAINTAIN_URL + "?gameId="+_gameId;
	              s = Util.getJson(_url);
	              
	          } catch (IOException e) {

	          }catch(Exception e){
	        	  
	          }
	          return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply or JSON that cannot be parsed both start the splash thread, so a
			// failed check does not block login.
			if( result.equals("")  ){
				splashTread.start();
			}else{
				try {				
					JSONObject json = new JSONObject(result);
					Boolean _InMaintain = json.getBoolean("InMaintain");
					String _EndTime = json.getString("EndTime");
					if( _InMaintain ){
						String msg = getResources().getString(getResources().getIdentifier("inMaintain","string",mContext.getPackageName()));
						// Replaces every occurrence of the literal word time with EndTime; for
						// example, "until time" with EndTime 18:00 becomes "until 18:00".
						msg = msg.replace("time", _EndTime);
						
						
						new AlertDialog.Builder(mContext)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setMessage(msg)
						.setCancelable(false)
						.setTitle(getString(getResources().getIdentifier("inMaintain_title","string", getPackageName())))
						.setPositiveButton(getString(getResources().getIdentifier("com_torretix_sdk_ok","string", getPackageName())), 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									mActivity.finish();
								}
							}
						)
						.show();
					}else{
						splashTread.start();
					}
				}catch(JSONException e){
					splashTread.start();
				}
			}
			
        }
	}
	
	class reLoginTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {				
	          // The identity sent here comes from the Util getters, not from the user_info record
	          // that the splash thread parsed.
	          String _timestamp = Util.timestamp();
	          String _userIp = Util.getIPAddress(true);
	          String _uid = Util.getUserId(mContext);
	  		  String _aid = Util.getAccountId(mContext);
	  		  String _otp = Util.getOtp(mContext);
	          
	  		String h = "";
	  		try {
				// The hash input follows the query order: _facId, uid, aid, otp, userIp,
				// timestamp, then _facKey; a hashing exception leaves h empty, and the request is
				// still sent.
				h = Util.sha256(_facId + _uid + _aid + _otp + _userIp + _timestamp + _facKey);
			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {

			} 	
	          
	          
	          String s = "";
	          try {
	              String _url = Settings.MEMBER_RE_LOGIN_URL + "?facId="+_facId+"&uid="+_uid+"&aid="+_aid+"&otp="+_otp+"&userIp="+_userIp+"&timestamp="+_timestamp+"&hash="+h;
	              s = Util.getJson(_url);
	          } catch (IOException e) {

	          }catch(Exception e){
	        	  
	          }
	          return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply, a ReturnMsgNo other than 1, or malformed JSON all fall back to
			// doLogin.
			if( result.equals("")  ){
				doLogin();
			}else{
				try {				
					JSONObject json = new JSONObject(result);
					Integer ReturnMsgNo = json.getInt("ReturnMsgNo");
					if( ReturnMsgNo != 1 ) {
						doLogin();
					}else{
						_userOtp = json.getString("otp");
						_aid = json.getString("aid");
						_uid = json.getString("uid");
						
						String h = "";
						try {
							// Same recipe the splash thread checks, so the rewritten record
							// validates on the next launch.
							h = Util.sha256(_facId + _gameId + _userOtp + _aid + _uid + _facKey);
						} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {

						}
						Util.setPString(mContext, "user_info", _userOtp+","+_aid+","+_uid+","+ h);
						
						// login type 
						if( Util.isGoogleLogin(mContext) ){
							mGoogleApiClient.connect();
						}else{
							if( Util.isFacebookLogin(mContext) ) {
								// For Facebook logins, the current access token is saved under
								// fbToken when one exists.
								AccessToken at = AccessToken.getCurrentAccessToken();
								if( at != null ){
									Util.setPString(mContext, "fbToken", at.getToken());
								}
							}
					        Intent loadingAction = new Intent(mContext, AnnActivity.class);
					        loadingAction.putExtra("1758sdk_gameId", _gameId);
					        startActivity(loadingAction);
							
							// 回傳給遊戲
					        Intent returnIntent = new Intent();
					        returnIntent.putExtra("ReturnMsgNo", 1);
					        returnIntent.putExtra("E758_otp", _userOtp);
					        returnIntent.putExtra("E758_uid", _uid);
					        returnIntent.putExtra("E758_aid",_aid);
					        setResult(RESULT_OK, returnIntent);
					        if( Settings.IsFloatMenuOpen ){
								startService(new Intent(getApplication(), MemberCenterService.class));
							}
							mActivity.finish();
						}
					}
				}catch(JSONException e){
					doLogin();
				}
			}
        }
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Only failures that have a resolution start a sign-in flow, whose result comes back with
		// RC_SIGN_IN; the others are ignored, and a failed resolution send calls connect again.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(this, RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				mGoogleApiClient.connect();
			}
		}
	}
	
}
