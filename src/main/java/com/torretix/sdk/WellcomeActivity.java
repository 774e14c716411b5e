/*
 * Shows a list of ads fetched for the configured game and opens the chosen ad's URL in
 * WebViewActivity. onCreate reads ids from string resources looked up by name, inflates the layout
 * and starts GetLeftAdsTask. The task downloads and parses the ad JSON off the main thread, and
 * onPostExecute stores the result in adList and binds it to the ListView. AdListItemClickListener
 * reads that same adList by row position, so the list given to the adapter and the one indexed on
 * click must stay the same object. Activity start and stop are reported to Google Analytics.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.torretix.sdk.utils.Ads;
import com.torretix.sdk.utils.Util;
import com.torretix.sdk.utils.WellcomeAdListItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WellcomeActivity extends Activity {

	Activity mActivity;
	Context mContext;
	String _gameId;
	String _facId;
    String _facKey;
    /**
     * Starts empty and is replaced, not appended to, when a fetch succeeds; rows only become
     * clickable then, because the click listener is attached in the same step.
     */
    List<Ads> adList = new ArrayList<Ads>();
    
    private ListView mlv;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity=this;
		mContext=this;
		// Resources are resolved by name at runtime, so the host app must define these string
		// names; getIdentifier returns 0 for a missing name and getString(0) then throws.
		_gameId = getString(getResources().getIdentifier("E758_game_id", "string", mActivity.getPackageName()));
    	_facId = getString(getResources().getIdentifier("E758_fac_id", "string", mActivity.getPackageName()));
    	_facKey = getString(getResources().getIdentifier("E758_fac_key", "string", mActivity.getPackageName()));
    	
		setContentView(this.getResources().getIdentifier("com_torretix_sdk_wellcome", "layout", this.getPackageName()));
		mlv = (ListView) findViewById(getResources().getIdentifier("com_torretix_sdk_wellcome_list", "id", getPackageName()));
		new GetLeftAdsTask().execute();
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
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

    class AdListItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {
            
        	Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showClose", true);
			// position indexes adList directly, which lines up because the adapter was built from
			// this same list.
			intent.putExtra("1758sdk_url", adList.get(position).AdUrl);
			startActivity(intent);
        }
    }
    
    class GetLeftAdsTask extends AsyncTask <Void, Void, ReturnClass> {

		@Override
		protected ReturnClass doInBackground(Void... arg0) {
			
			ReturnClass r = new ReturnClass();

    		try {
    			
				// Example: game id 42 gives Settings.GET_AD_URL followed by ?gameId=42.
				String url = Settings.GET_AD_URL + "?gameId=" + _gameId;
				
				String retSrc = Util.getJson(url);
				
				JSONObject j = new JSONObject(retSrc);
				int ReturnMsgNo = j.getInt("ReturnMsgNo");

				// Only ReturnMsgNo 1 means success; any other code is passed back together with
				// the server's ReturnMsg.
				if (ReturnMsgNo == 1){
					
					// InviteList is read as text and parsed into an array; a missing key or
					// malformed text throws into the catch below.
					JSONArray ads = new JSONArray(j.getString("InviteList"));
		    		
		    		List<Ads> _mList = new ArrayList<Ads>();

		            // Every entry must carry Id, AdUrl and AdDesc; one missing field throws and
		            // drops the whole list, not just that entry.
		            for (int i = 0; i < ads.length(); i++) {

		        		Ads ad = new Ads();
		        		ad.Id = ads.getJSONObject(i).getInt("Id");
		        		
		        		ad.AdUrl = ads.getJSONObject(i).getString("AdUrl");
		        		ad.AdDesc = ads.getJSONObject(i).getString("AdDesc");

		        		_mList.add(ad);

		            }
		            
					r.ReturnMsgNo = 1;
		            r.ReturnObject = _mList;
					
					return r;
					
				}else{
					r.ReturnMsgNo = ReturnMsgNo;
					r.ReturnMsg = j.getString("ReturnMsg");
				}

    		} catch (Exception e) {
    			// -9 marks any local failure such as network or JSON errors; onPostExecute acts
    			// only on code 1, so any failure leaves the list empty.
    			r.ReturnMsgNo = -9;
    			r.ReturnMsg = e.getMessage();
    		}
            
			return r;
		}

        protected void onPostExecute(ReturnClass result) {
        	
    		if(result.ReturnMsgNo == 1) {
    			
    			// Unchecked cast; ReturnObject holds a List<Ads> only when ReturnMsgNo is 1, which
    			// the check above ensures.
    			adList = (List<Ads>) result.ReturnObject;
    			  
    			WellcomeAdListItemAdapter adapter = new WellcomeAdListItemAdapter(mActivity, mContext, adList);
    		        
    			mlv.setAdapter(adapter);
    			mlv.setOnItemClickListener(new AdListItemClickListener());
    			
    		}
        	
        }

        protected void onCancelled() {

        }

    }
    
    /**
     * Result holder passed from doInBackground to onPostExecute: ReturnMsgNo 1 with ReturnObject
     * on success, otherwise a code and ReturnMsg.
     */
    class ReturnClass {
    	
        public String ReturnMsg;
        public  int ReturnMsgNo;
        public  Object ReturnObject;
    	
    }
    
}
