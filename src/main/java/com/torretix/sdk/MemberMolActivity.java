/*
 * Lets the user pick a product price and requests a payment page for it, then opens that page in a
 * web view. On creation two background tasks load the fac name and announcement text and the
 * product list, filling the header views and the spinner. The list stored in _pList is then read
 * by the spinner's selection listener and by the Next button. Next passes the selected price to a
 * third task, which signs the request with SHA-256. When the server answers with ReturnMsgNo 1,
 * the task opens the returned Url and finishes. Any pause other than the one caused by the detail
 * page ends the screen with a cancel result.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.torretix.sdk.utils.ProductsListItemAdapter;
import com.torretix.sdk.utils.Util;
import com.torretix.sdk.utils.payment;
import com.torretix.sdk.utils.product;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown as a dimmed, content-sized window over the caller, and every resource is looked up by name
 * through getIdentifier, so the host app's package has to provide those names.
 */
public class MemberMolActivity extends Activity {

	Activity mActivity;
	Context mContext;
	/**
	 * Game and fac values come from string resources, while _facExtra comes from the launching
	 * intent, defaults to "", and is used both in the signed text and in the request URL.
	 */
	String _gameId,_facId,_facKey,_facExtra;
	TextView mFacName,mFacAnn;
	Spinner mPrds;
	/**
	 * Holds the products in spinner order, so a spinner position indexes this list directly.
	 */
	List<product> _pList;
	List<payment> _pyList;
	/**
	 * Set just before the detail page opens so that the next onPause keeps this screen alive.
	 */
	boolean mPageOpened;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		mContext = this;
		_gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		_facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		_facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));
		_facExtra = getIntent().getExtras().getString("facExtra","");
		// Window features have to be requested before the layout is set below, so this call must
		// stay ahead of setContentView.
		mActivity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		// Dims whatever is behind at half strength and sizes the window to its content, so the
		// screen looks like a dialog.
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, 
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		 WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
	        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
	        params.alpha = 1.0f;
	        params.dimAmount =0.5f ;
	        mActivity.getWindow().setAttributes(params);
		setContentView(getResources().getIdentifier("com_torretix_sdk_activity_mol", "layout", getPackageName()));
		// Touching outside the window does not close it; the screen ends through onPause or the
		// payment flow.
		setFinishOnTouchOutside(false);
		mFacName = (TextView)findViewById(getResources().getIdentifier("member_mol_facName", "id", getPackageName()));
		mFacAnn = (TextView)findViewById(getResources().getIdentifier("member_mol_fac_ann", "id", getPackageName()));
		mPrds = (Spinner)findViewById(getResources().getIdentifier("member_mol_prdspinner", "id", getPackageName()));
		mPrds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Prices above 3000 only warn and do not block the choice: 3000 shows nothing,
				// while 3001 shows the dialog.
				Integer price = _pList.get(position).Price;
				if(price>3000){
					new AlertDialog.Builder( mContext )
			        .setIconAttribute(android.R.attr.alertDialogIcon)
			        .setMessage(getResources().getString(getResources().getIdentifier("mycard_big_amount","string",getPackageName())))
			        .setTitle(getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_confirm_title","string",getPackageName())))
			        .setPositiveButton(
			        		getString(getResources().getIdentifier("com_torretix_sdk_detail","string",getPackageName())) ,
			        		new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	// Opens the information page with a close button, and mPageOpened is
			            	// set before startActivity so the pause this causes does not finish
			            	// the screen.
			            	Intent intent = new Intent(mContext,WebViewActivity.class);
				            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            intent.putExtra("showClose", true);
				            intent.putExtra("1758sdk_url", "http://events.gameportal.example/gameportal/ttg/mycard/index.html");
				            mPageOpened = true;
				            startActivity(intent);
			            }
			        })
			        .setNegativeButton(getString(getResources().getIdentifier("com_torretix_sdk_ok","string",getPackageName())), new DialogInterface.OnClickListener() {

						// Only dismisses the dialog; the chosen product stays selected.
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
			        }).show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {				
			}
			
		});
		Button bNext = (Button)findViewById(getResources().getIdentifier("member_mol_next","id",getPackageName()));
		bNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A negative position means nothing is selected, which happens while the list has
				// not loaded or came back empty.
				if(mPrds.getSelectedItemPosition()<0)
				{
					new AlertDialog.Builder( mContext ).setMessage( getResources().getString(getResources().getIdentifier("action_ingame_not_available","string",getPackageName())) )
					.setCancelable( true ).setTitle("Error").show();
				}else{
					// The price is sent as its decimal string, so 150 becomes "150" and is used as
					// tradeAmount and inside the description.
					Integer price = _pList.get(mPrds.getSelectedItemPosition()).Price;
					new GetMOLSrvTask().execute(String.valueOf(price));
				}
			}
		});
		// Each task shows its own progress dialog and dismisses it when it finishes, unless onPause
		// has finished this screen by then.
		new GetFacInfoTask().execute();
		new GetPrdTask().execute();
	}
	
	class GetPrdTask extends AsyncTask<Void , Void, String> {

		private ProgressDialog loading_Dialog;

		protected void onPreExecute() {
			loading_Dialog = ProgressDialog.show(mActivity, 
					 getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t","string",getPackageName())), 					
					 getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading","string",getPackageName())),
					 true 
					);				
		}

		@Override
		protected String doInBackground(Void... params) {
			String json = "";
			try {
				// The product list is requested by game id only, and any failure is swallowed,
				// leaving "" for onPostExecute.
				String url = Settings.GET_PRODUCT_LIST_URL + "?" + "gameid=" + _gameId;
				json = Util.getJson(url);
			} catch (IOException e) {

			} catch (Exception e) {

			}
			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mActivity.isFinishing()) return; // onPause has already finished this screen
			if (loading_Dialog.isShowing()) 
				loading_Dialog.dismiss();
			// An empty result covers both a failed request and an empty response body.
			if(result.equals(""))
			{
				new AlertDialog.Builder( mContext ).setMessage( getResources().getString(getResources().getIdentifier("action_ingame_not_available","string",getPackageName())) )
				.setCancelable( true ).setTitle("Error").show();
			}else{
				try{
					// A fresh list replaces the old one before the adapter is built from it, so
					// the selection listener indexes the same list the spinner shows.
					_pList = new ArrayList<product>();
					JSONArray prds = new JSONArray(result);
					// Each element must be an object with ProductImg, an int Price and
					// ProductDesc; a missing key throws JSONException, which shows the error
					// dialog.
					for(int i=0; i< prds.length(); ++i)
					{						
						product t = new product();
						t.ProductImg = prds.getJSONObject(i).getString("ProductImg");
						t.Price = prds.getJSONObject(i).getInt("Price");
						t.ProductDesc = prds.getJSONObject(i).getString("ProductDesc");
						_pList.add(t);
					}
					//取得物品清單
					ProductsListItemAdapter p = new ProductsListItemAdapter(mActivity,mContext,_pList);
					mPrds.setAdapter(p);
				}catch(JSONException e)
				{
					new AlertDialog.Builder( mContext ).setMessage( getResources().getString(getResources().getIdentifier("action_ingame_not_available","string",getPackageName())) )
					.setCancelable( true ).setTitle("Error").show();
				}
			}
		}
	}
	
	class GetFacInfoTask extends AsyncTask<Void , Void, String> {

		private ProgressDialog loading_Dialog;

		protected void onPreExecute() {
			loading_Dialog = ProgressDialog.show(mActivity, 
					 getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t","string",getPackageName())), 					
					 getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading","string",getPackageName())),
					 true 
					);				
		}

		@Override
		protected String doInBackground(Void... params) {
			String json = "";
			try {
				// The info is a plain text file named after the game id, not JSON.
				String url = Settings.FAC_INFO_URL + _gameId + ".txt";
				json = Util.getJson(url);
			} catch (IOException e) {

			} catch (Exception e) {

			}
			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mActivity.isFinishing()) return; // onPause has already finished this screen
			if (loading_Dialog.isShowing()) 
				loading_Dialog.dismiss();
			//facName,facAnn
			String[] info = result.split(",");
			mFacName.setText(info[0]);
			if (info.length > 1)
				mFacAnn.setText(info[1]);			
		}
	}
	
	class GetMOLSrvTask extends AsyncTask<String , Void, String> {

		private ProgressDialog loading_Dialog;

		protected void onPreExecute() {
			loading_Dialog = ProgressDialog.show(mActivity, 
					 getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t","string",getPackageName())), 					
					 getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading","string",getPackageName())),
					 true 
					);				
		}

		@Override
		protected String doInBackground(String... params) {
			String json = "";
			// These values go into both the signature and the query string.
			String usrID = Util.getUserId(mContext);				
			String timestamp = Util.timestamp();				
			String userIp = Util.getIPAddress(true);
	        String acctSrc = "1758";
	        // For a price of 150 the description is "GamePortal-150".
	        String MOLDescription = "GamePortal-" + params[0];
	        String hash;
	        
	        try {
	        	//SHA256(facId + facExtra + acctSrc + MOLDescription + userIp + usrId + timeStamp + fac_key)
	            hash = Util.sha256(_facId + _facExtra + acctSrc + MOLDescription + userIp + usrID + timestamp + _facKey);
	        }catch(NoSuchAlgorithmException e){
	        	// If hashing fails, the task returns "", which onPostExecute shows as the error
	        	// dialog.
	        	return json;
	        }catch(UnsupportedEncodingException e){
	        	return json;
	        }
			try {
				// Only facExtra is URL-encoded; the other values are appended as they are.
				String url = Settings.MOL_SERVICE_URL + "?" + "usrID=" + usrID + "&tradeAmount=" + params[0] + "&gameID="+_gameId+"&gameServer=0&userIp=" + userIp + "&MOLDescription=" + MOLDescription +"&acctSrc="+acctSrc+"&facExtra="+URLEncoder.encode(_facExtra, "UTF-8")+"&facId="+_facId +"&timestamp="+timestamp+ "&hash=" + hash;
				json = Util.getJson(url);
			} catch (IOException e) {

			} catch (Exception e) {
				
				// An IOException leaves "" and shows the error dialog. Other exceptions return
				// their message ("null" when they have none), which the JSON parse in onPostExecute
				// is expected to reject, so the same error dialog is shown.
				json = String.valueOf(e.getMessage());
			}
			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mActivity.isFinishing()) return; // onPause has already finished this screen
			if (loading_Dialog.isShowing()) 
				loading_Dialog.dismiss();
			
			if(result.equals(""))
			{
				new AlertDialog.Builder( mContext ).setMessage( getResources().getString(getResources().getIdentifier("action_ingame_not_available","string",getPackageName())) )
				.setCancelable( true ).setTitle("Error").show();
			}else{
				try{
					_pyList = new ArrayList<payment>();
					JSONObject tmp = new JSONObject(result);
					// ReturnMsgNo 1 means success, and any other number is appended to the error
					// text, so 5 shows the message followed by " - 5". A missing ReturnMsgNo or
					// Url throws JSONException and shows the plain error dialog.
					int ReturnMsgNo = tmp.getInt("ReturnMsgNo");
					if(ReturnMsgNo!=1){
						new AlertDialog.Builder( mContext ).setMessage( getResources().getString(getResources().getIdentifier("action_ingame_not_available","string",getPackageName())) +" - " + ReturnMsgNo )
						.setCancelable( true ).setTitle("Error").show();
						
					}else{
						String url = tmp.getString("Url");
						Intent intent = new Intent(mContext, WebViewActivity.class);
                        // FORWARD_RESULT makes the web view answer whoever started this screen, so
                        // a result can still reach the caller after this screen finishes.
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        intent.putExtra("1758sdk_url", url);
                        mActivity.startActivity(intent);
                        mActivity.finish();
					}
				}catch(JSONException e)
				{
					new AlertDialog.Builder( mContext ).setMessage( getResources().getString(getResources().getIdentifier("action_ingame_not_available","string",getPackageName())) )
					.setCancelable( true ).setTitle("Error").show();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the detail page.
		Util.screenTracker(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The large-amount dialog's detail page is opened by this screen; the user comes back here.
		if (mPageOpened) {
			// Cleared here so that only the single pause caused by the detail page is skipped.
			mPageOpened = false;
			return;
		}
		Intent returnIntent = new Intent();
		// Any other pause finishes this screen with RESULT_CANCELED and ReturnMsgNo -81.
		// The success path finishes on its own anyway.
		returnIntent.putExtra("ReturnMsgNo", -81);
		returnIntent.putExtra("ReturnMsg", "system error");
		setResult(RESULT_CANCELED, returnIntent);	
		mActivity.finish();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // 表示會自動回報Activity的開始及結束
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    // Paired with reportActivityStart in onStart, so the tracked period for this screen ends
	    // when it stops.
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
