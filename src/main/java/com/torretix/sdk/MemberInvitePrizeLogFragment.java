/*
 * Fetches the current user's invite prize log from the server and shows it in a grid, where
 * tapping an entry copies that prize's password to the clipboard. onCreateView resolves views by
 * resource name, and onViewCreated then starts GetLogTask. The task builds a signed query in the
 * background, parses the JSON into invitePrizelog items and returns them in a ReturnClass.
 * onPostExecute stores them in pl and binds the adapter, so grid positions index straight into pl.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torretix.sdk.utils.PrizeLogListItemAdapter;
import com.torretix.sdk.utils.Util;
import com.torretix.sdk.utils.invitePrizelog;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberInvitePrizeLogFragment extends Fragment {
	private static Activity mActivity;

    private LinearLayout loadingView;
    private GridView mlv;
    /**
     * Starts empty and is replaced on a successful load; the click listener reads the same list
     * the adapter was built from.
     */
    List<invitePrizelog> pl = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resources are looked up by name in the host app's package, so this layout and these ids
        // must exist there under exactly these names.
        View v =  inflater.inflate(getResources().getIdentifier("com_torretix_sdk_activity_invite_prize_logs", "layout", getActivity().getPackageName()), container, false);
        loadingView = (LinearLayout) v.findViewById(getResources().getIdentifier("com_torretix_sdk_prize_log_loading", "id", getActivity().getPackageName()));
        mlv = (GridView)v.findViewById(getResources().getIdentifier("com_torretix_sdk_prize_log_list", "id", getActivity().getPackageName()));
        _gameId = getString(getResources().getIdentifier("E758_game_id", "string", mActivity.getPackageName()));
        _facId = getString(getResources().getIdentifier("E758_fac_id", "string", mActivity.getPackageName()));
        _facKey = getString(getResources().getIdentifier("E758_fac_key", "string", mActivity.getPackageName()));
        return v;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The load starts only once the view exists, because onPreExecute and onPostExecute touch
		// loadingView and mlv.
		new GetLogTask().execute();
	}

	String _gameId;
	String _facId;
	String _facKey;
	
	class GetLogTask extends AsyncTask<Void, Void, ReturnClass> {
		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
        }

		@Override
		protected ReturnClass doInBackground(Void... params) {
			ReturnClass ret = new ReturnClass();

            String _uid = Util.getUserId(getActivity());
            String _timestamp = Util.timestamp();
            String hash = "";
            try {
                // The signature is SHA-256 over CoFacId, game id, user id, timestamp and CoFacKey
                // in that order; every value except the key also goes into the query below.
                hash = Util.sha256(Settings.CoFacId + _gameId + _uid + _timestamp + Settings.CoFacKey);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            }
			try {
				String url = Settings.MEMBER_INVITE_PRIZE_LOG_URL +
                        "?facId=" + Settings.CoFacId +
                        "&gameId=" + _gameId +
						"&userId=" + _uid +
						"&timestamp=" + _timestamp +
						"&hash=" + hash;

				String retSrc = Util.getJson(url);
			
				JSONObject json = new JSONObject(retSrc);
				int ReturnMsgNo = json.getInt("ReturnMsgNo");
		
				// Only code 1 counts as success; any other code keeps the server's ReturnMsg, and
				// any exception in the request or parsing becomes code -9 with the exception
				// message.
				if( ReturnMsgNo == 1) {
					JSONArray logs = new JSONArray(json.getString("InvitePrizeLog"));
						
					List<invitePrizelog> _mList = new ArrayList<>();
						
					// Each entry needs all four keys; a missing one throws, so the whole list is
					// dropped as -9. An empty array gives an empty grid.
					for(int i=0; i<logs.length(); i++) {
						invitePrizelog prizeLog = new invitePrizelog();
						prizeLog.Id = logs.getJSONObject(i).getInt("Id");
						prizeLog.PrizeName = logs.getJSONObject(i).getString("PrizeName");
						prizeLog.Password = logs.getJSONObject(i).getString("Password");
						prizeLog.TakeDate = logs.getJSONObject(i).getString("TakeDate");
						_mList.add(prizeLog);
					}
						
					ret.ReturnMsgNo = 1;
					ret.ReturnObject = _mList;
					return ret;
				}
				else {
					ret.ReturnMsgNo = ReturnMsgNo;
					ret.ReturnMsg = json.getString("ReturnMsg");
				}
			}
			catch( Exception e ) {
				ret.ReturnMsgNo = -9;
				ret.ReturnMsg = e.getMessage();
			}
			
			return ret;
		}

		@Override
		protected void onPostExecute(final ReturnClass result) {
			loadingView.setVisibility(View.GONE);
			// On any other code the spinner is hidden, no adapter is set, and ReturnMsg is not
			// shown here.
			if(result.ReturnMsgNo == 1) {
				pl = result.ReturnObject;
				
				PrizeLogListItemAdapter adapter = new PrizeLogListItemAdapter(mActivity, getActivity(), pl);
				mlv.setAdapter(adapter);
				mlv.setOnItemClickListener(new ListItemClickListener());	
			}
		}	

		@Override
		protected void onCancelled() {
		}
	}
	
	class ListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position comes from the adapter built on pl, so it falls within pl's range.
			String password = pl.get(position).Password;
			ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        	// Only the password text goes on the clipboard, under an empty label; a toast then
        	// confirms the copy.
        	ClipData clip = ClipData.newPlainText("", password);
        	clipboard.setPrimaryClip(clip);
        
        	Toast.makeText(getActivity().getApplicationContext(), getResources().getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_copied", "string", getActivity().getPackageName())), Toast.LENGTH_SHORT).show();
		}
	}
	
	class ReturnClass {
		/**
		 * 1 on success, the server's code when the server refuses, or -9 when the request or
		 * parsing threw.
		 */
		public int ReturnMsgNo;
		public String ReturnMsg;		
		public List<invitePrizelog> ReturnObject;
	}
}
