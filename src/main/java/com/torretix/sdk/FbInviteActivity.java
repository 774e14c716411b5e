/*
 * Sends a signed invite request for a social-network user and reports the outcome in a dialog.
 * onCreate reads amount and fbUserId from the intent extras and starts SendInviteTask. The task
 * hashes the request with SHA-256 off the UI thread, issues the GET and returns the raw body, or
 * an empty string on any failure. onPostExecute shows a system-error dialog for an empty or
 * unparsable body, and the server's message when ReturnMsgNo is not 1. On success it offers
 * MemberInviteActivity or closing.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torretix.sdk.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class FbInviteActivity extends Activity
{
	String _gameId;
	String _facId;
	String _facKey;
    private Context mContext;
    private Activity mActivity;
    private String fbUserId;
    private String amount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a loading layout is shown while the task runs; every outcome then appears as a
        // dialog over it.
        setContentView(getResources().getIdentifier("com_torretix_sdk_activity_loading", "layout", getPackageName()));
        mContext = this;
        mActivity = this;
        _gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
        _facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
        _facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));
        
        Bundle b = this.getIntent().getExtras();
        // Both extras default to an empty string when absent and go into the URL and hash as
        // given, without URL encoding.
        amount = b.getString("amount","");
        fbUserId = b.getString("fbUserId","");
        
        new SendInviteTask().execute();
    }
    private class SendInviteTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
    		String _uid = Util.getUserId( mContext );
    		String _timestamp = Util.timestamp();
    		String h = "";
			try {
				// The hash input is Settings.CoFacId, user id, amount, fbUserId, timestamp and
				// Settings.CoFacKey, joined in that order, so reordering them changes the hash. If
				// hashing throws, h stays empty and the request is still sent.
				h = Util.sha256(Settings.CoFacId+_uid+amount+fbUserId+_timestamp+Settings.CoFacKey);
			} catch (NoSuchAlgorithmException e) {
			} catch (UnsupportedEncodingException e) {
			}
    		
    		String s = "";
			try {
				// CoFacKey appears only inside the hash and never in the query string.
				String url = Settings.MEMBER_FB_INVITE_URL + "?facId=" + Settings.CoFacId + "&userId=" + _uid + "&amount=" + amount + "&fbUserId=" + fbUserId + "&timestamp=" + _timestamp + "&hash=" + h;
				s = Util.getJson(url);
    		} catch (IOException e) {
    			// Every failure collapses to an empty string, which onPostExecute shows as a
    			// system error.
    			return "";
    		} catch (Exception e) {
    			return "";
    		}
			return s;
		}
		@Override
		protected void onPostExecute(String result) {
			// These buttons have null listeners, so they only dismiss the dialog and leave the
			// activity open on the loading screen.
			if(result.equals("")){
				//回傳空值 system error
				new AlertDialog.Builder(mContext)
			    .setTitle(getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", mContext.getPackageName())))
			    .setMessage(getString(getResources().getIdentifier("system_error", "string", mContext.getPackageName())))
			    .setPositiveButton(getResources().getIdentifier("com_torretix_sdk_ok", "string", mContext.getPackageName()), null)
			    .setNegativeButton(getResources().getIdentifier("com_torretix_sdk_close", "string", mContext.getPackageName()), null)
			    .show();
				return;
			}
			try{
				JSONObject j = new JSONObject(result);
				int ReturnMsgNo = j.getInt("ReturnMsgNo");
				String ReturnMsg = j.getString("ReturnMsg");
				// ReturnMsgNo 1 means success; any other value shows the server's ReturnMsg text.
				if(ReturnMsgNo!=1){
					//失敗
					new AlertDialog.Builder(mContext)
				    .setTitle(getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", mContext.getPackageName())))
				    .setMessage(ReturnMsg)
				    .setPositiveButton(getResources().getIdentifier("com_torretix_sdk_ok", "string", mContext.getPackageName()), null)
				    .setNegativeButton(getResources().getIdentifier("com_torretix_sdk_close", "string", mContext.getPackageName()), null)
				    .show();
				}else{
					//成功
					new AlertDialog.Builder(mContext)
				    .setTitle(getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", mContext.getPackageName())))
				    .setMessage(getString(getResources().getIdentifier("com_torretix_sdk_invite_success", "string", mContext.getPackageName())))
				    .setPositiveButton(getResources().getIdentifier("com_torretix_sdk_invite_center", "string", mContext.getPackageName()), new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int whichButton) {
				        		// Opens MemberInviteActivity on top without finishing this
				        		// activity.
				        		Intent intent = new Intent(mContext, MemberInviteActivity.class);
				        		mActivity.startActivity(intent);
				          }
				    })
				    .setNegativeButton(getResources().getIdentifier("com_torretix_sdk_close", "string", mContext.getPackageName()), new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int whichButton) {
				        	mActivity.finish();
				          }
				    })
				    .show();
				}
			}catch(Exception e){
				//系統錯誤
				new AlertDialog.Builder(mContext)
			    .setTitle(getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", mContext.getPackageName())))
			    .setMessage(getString(getResources().getIdentifier("system_error", "string", mContext.getPackageName())))
			    .setPositiveButton(getResources().getIdentifier("com_torretix_sdk_ok", "string", mContext.getPackageName()), null)
			    .setNegativeButton(getResources().getIdentifier("com_torretix_sdk_close", "string", mContext.getPackageName()), null)
			    .show();
			}
		}
		@Override
		protected void onCancelled() {
		}
    }
}
