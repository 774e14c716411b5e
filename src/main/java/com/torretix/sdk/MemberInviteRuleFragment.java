/*
 * Checks whether the player has already been invited and, if not, lets them submit another
 * player's invite key. onCreateView wires the invite and share buttons, and onViewCreated then
 * runs CheckUserInvited, which hides the key field and the invite button when the server reports
 * the user as invited. attemptSendInvite validates the typed key and starts at most one
 * SendInviteTask at a time, using mSendInviteTask as the guard. The task's onPostExecute clears
 * that guard and shows the server's answer in a dialog. Both tasks show loadingView while they
 * run.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torretix.sdk.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Shows the user's own invite key, which is their user id, and lets them enter another user's key.
 * The share button sends the user's own key through a chooser. onCreateView reads mContext: the
 * context given to newInstance, or the host activity when the system recreated the fragment.
 */
public class MemberInviteRuleFragment extends Fragment {
    private Activity mActivity;
    private Context mContext;
    private TextView inviteKey;
    private EditText sendingInviteKey;
    private Button inviteBtn;
    private Button shareBtn;
    /**
     * Captured on the UI thread in attemptSendInvite before the task starts, so the background
     * thread reads this copy and never reads the EditText.
     */
    private String iKey;
    private LinearLayout loadingView;

    /**
     * A fragment made with the bare constructor takes its host activity as mContext in onAttach.
     */
    public static MemberInviteRuleFragment newInstance(Context context) {
        MemberInviteRuleFragment fragment = new MemberInviteRuleFragment();
        fragment.mContext = context;
        return fragment;
    }

    public MemberInviteRuleFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        if (mContext == null) mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getResources().getIdentifier("com_torretix_sdk_activity_invite_rules", "layout", mContext.getPackageName()), container, false);
        inviteKey = (TextView) v.findViewById(getResources().getIdentifier("com_torretix_sdk_invite_key", "id", mContext.getPackageName()));
        sendingInviteKey = (EditText) v.findViewById(getResources().getIdentifier("com_torretix_sdk_sending_invite_key", "id", mContext.getPackageName()));
        inviteBtn = (Button) v.findViewById(getResources().getIdentifier("com_torretix_sdk_invite_btn", "id", mContext.getPackageName()));
        shareBtn = (Button) v.findViewById(getResources().getIdentifier("com_torretix_sdk_invite_share", "id", mContext.getPackageName()));
        loadingView = (LinearLayout) v.findViewById(getResources().getIdentifier("com_torretix_sdk_invite_rules_loading", "id", mContext.getPackageName()));
        _gameId = getString(getResources().getIdentifier("E758_game_id", "string", mActivity.getPackageName()));
        _facId = getString(getResources().getIdentifier("E758_fac_id", "string", mActivity.getPackageName()));
        _facKey = getString(getResources().getIdentifier("E758_fac_key", "string", mActivity.getPackageName()));
        inviteKey.setText(Util.getUserId(mContext));
        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSendInvite();
            }
        });
        _gameId = getString(getResources().getIdentifier("E758_game_id", "string", mContext.getPackageName()));
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sharemsg = getString(getResources().getIdentifier("com_torretix_sdk_share_msg", "string", mContext.getPackageName()));
                // Every occurrence of the literal "invitecode" in the share text is replaced with
                // the user id. For example, "Join with invitecode" becomes "Join with 42" for user
                // 42.
                String msg =  sharemsg.replace ("invitecode", Util.getUserId(mContext));

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(getResources().getIdentifier("com_torretix_sdk_app_name", "string", mContext.getPackageName())));
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                // The chooser makes the user pick a target app each time rather than going
                // straight to a remembered default.
                startActivity(Intent.createChooser(sharingIntent, getString(getResources().getIdentifier("com_torretix_sdk_share", "string", mContext.getPackageName()))));
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The check starts only after the view exists, because its callbacks change loadingView
        // and the key controls.
        new CheckUserInvited().execute();
    }

    private class CheckUserInvited extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            String _uid = Util.getUserId(mContext);
            String _timestamp = Util.timestamp();
            String hash = "";
            try {
                // This signature covers CoFacId, user id, timestamp and CoFacKey, without a game
                // id, matching a query that also carries no gameId.
                hash = Util.sha256(Settings.CoFacId + _uid + _timestamp + Settings.CoFacKey);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {}

            Boolean invited;

            try {
                String url = Settings.MEMBER_IS_INVITED_URL +
                        "?facId=" + Settings.CoFacId +
                        "&userId=" + _uid +
                        "&timestamp=" + _timestamp +
                        "&hash=" + hash;
                String retSrc = Util.getJson(url);
                JSONObject json = new JSONObject(retSrc);
                // If IsUserInvited is missing or cannot be read as a boolean, this throws and the
                // catches below handle it.
                invited = json.getBoolean("IsUserInvited");
            }
            catch( IOException e ) {
                // Any failure counts as invited, which hides the key field and invite button.
                invited = true;
            }
            catch( Exception e ) {
                invited = true;
            }

            return invited;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingView.setVisibility(View.GONE);
            // The input and button are hidden once the player has been invited
            // (IsUserInvited true), as the member menu hides its invite button.
            if (result){
                sendingInviteKey.setVisibility(View.GONE);
                inviteBtn.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
	
	private SendInviteTask mSendInviteTask = null;
    String _gameId;
    String _facId;
    String _facKey;
	public void attemptSendInvite() {
		// While a request is in flight, further taps do nothing until onPostExecute sets this
		// field back to null.
		if (mSendInviteTask != null) {
			return;
		}
		
		// Clears any error left from a previous attempt, so only this attempt's validation result
		// is shown.
		sendingInviteKey.setError(null);
		
		// Store values at the time of the invite attempt.
        iKey = sendingInviteKey.getText().toString();
        
        boolean cancel = false;
        View focusView = null;
		
    	// Empty input gets the required-field error. Input equal to the user's own id gets the
    	// invalid-key error, so a user cannot invite themselves. In either case focus moves to the
    	// field and no request is sent.
    	if (TextUtils.isEmpty(iKey)) {
    		sendingInviteKey.setError(getString(getResources().getIdentifier("error_field_required", "string", mContext.getPackageName())));
    		focusView = sendingInviteKey;
    		cancel = true;
    	}
        else if (iKey.equals(Util.getUserId(mContext))) {
        	sendingInviteKey.setError(getString(getResources().getIdentifier("invalid_invite_key", "string", mContext.getPackageName())));
    		focusView = sendingInviteKey;
    		cancel = true;
        }
    	
    	if (cancel) {
    		focusView.requestFocus();
    	}
    	else {
    		mSendInviteTask = new SendInviteTask();
    		mSendInviteTask.execute((Void) null);
    	}
	}
	
	/**
	 * Returns the raw response body, or an empty string when the request threw.
	 */
	private class SendInviteTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
        }
	   	
		@Override
	    protected String doInBackground(Void... params) {
	    	String _uid = Util.getUserId(mContext);
	    	String _timestamp = Util.timestamp();
	    	String hash = "";
	    	try {
	    		// The typed key goes into the hash exactly as entered but into the URL encoded as
	    		// UTF-8. The order is factory id, game id, user id, key, timestamp, factory key.
	    		hash = Util.sha256(_facId + _gameId + _uid + iKey + _timestamp + _facKey);
	    	} catch (NoSuchAlgorithmException  | UnsupportedEncodingException e) {}
	    	
	    	// Stays empty if building the URL or the request throws, and onPostExecute treats
	    	// empty as a system error.
	    	String response = "";
	    	
	    	try {
	    		String url = Settings.MEMBER_INVITE_URL +
								"?facId=" + _facId +
								"&userId=" + _uid +
								"&gameId=" + _gameId +
								"&inviteUserId=" + URLEncoder.encode(iKey, "UTF-8") +
								"&timestamp=" + _timestamp +
								"&hash=" + hash;
	    		response = Util.getJson(url);
	    	}
	    	catch( IOException e ) {
	
	    	}
	    	catch( Exception e ) {
	    		
	    	}
	    	
	    	return response;
	    }
	
	    @Override
	    protected void onPostExecute(final String result) {
	    	// The screen was left while the request ran: there is nothing to show the answer in.
	    	if (getActivity() == null) return;
	    	loadingView.setVisibility(View.GONE);
	    	// Cleared before any dialog is built, so a parsing failure below still lets the next
	    	// tap start a new request.
	    	mSendInviteTask = null;
	    	// An empty body means the request failed, so a generic system-error dialog is shown
	    	// and parsing is skipped.
	    	if( result.equals("") ) {
	    		new AlertDialog.Builder(mContext)
	        	.setIconAttribute(android.R.attr.alertDialogIcon)
	        	.setTitle(getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", mContext.getPackageName())))
	    		.setMessage(getString(getResources().getIdentifier("system_error", "string", mContext.getPackageName())))
	    		.setPositiveButton(getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", mContext.getPackageName())), null)
	    		.show();
	    		return;
	    	}
	    	
	    	try {
	    		JSONObject j = new JSONObject(result);
	    		// Both fields are read before the branch, so a reply without ReturnMsg goes to the
	    		// system-error dialog even when ReturnMsgNo is 1.
	    		final int ReturnMsgNo = j.getInt("ReturnMsgNo");
	    		final String ReturnMsg = j.getString("ReturnMsg");
	    		
	    		// Any code other than 1 shows the server's own message text; code 1 shows the
	    		// app's localized success string instead.
	    		if( ReturnMsgNo != 1 ) {
	    			new AlertDialog.Builder(mContext)
	            	.setIconAttribute(android.R.attr.alertDialogIcon)
		        	.setTitle(getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", mContext.getPackageName())))
	        		.setMessage(ReturnMsg)
	        		.setPositiveButton(getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", mContext.getPackageName())), null)
	        		.show();
	        	}
	        	else {	
	        		new AlertDialog.Builder(mContext)
	        		.setIconAttribute(android.R.attr.alertDialogIcon)
		        	.setTitle(getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", mContext.getPackageName())))
		    		.setMessage(getString(getResources().getIdentifier("com_torretix_sdk_invite_success", "string", mContext.getPackageName())))
		    		.setPositiveButton(getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", mContext.getPackageName())), null)
		    		.show();
	        	}
	    	} catch (Exception e) {
	    		// Malformed JSON or a missing field ends here and shows the same generic system
	    		// error as an empty response.
	    		new AlertDialog.Builder(mContext)
	    		.setIconAttribute(android.R.attr.alertDialogIcon)
	        	.setTitle(getString(getResources().getIdentifier("com_torretix_sdk_msg_title", "string", mContext.getPackageName())))
	    		.setMessage(getString(getResources().getIdentifier("system_error", "string", mContext.getPackageName())))
	    		.setPositiveButton(getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", mContext.getPackageName())), null)
	    		.show();
	    	}
	    }
	
	    @Override
	    protected void onCancelled() {
	    	
	    }
	}
}
