/*
 * Runs one Google Play in-app purchase and then records it on the server in two steps. onCreate
 * reads the SKU and game order id from extras and sets up IabHelper; when setup succeeds it
 * launches the purchase flow, whose reply arrives in onActivityResult and is passed back to the
 * helper. mPurchaseFinishedListener consumes the bought item, mConsumeFinishedListener starts
 * TradeInitialTask, and that task's onPostExecute starts TradeConfirmTask, which finishes the
 * activity. Failures before the server steps finish with RESULT_CANCELED; server-step failures
 * still use RESULT_OK, so callers must check ReturnMsgNo.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.torretix.sdk.utils.IabHelper;
import com.torretix.sdk.utils.IabResult;
import com.torretix.sdk.utils.Purchase;
import com.torretix.sdk.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingActivity extends Activity {
	Activity mActivity;
	Context mContext;
	
	/**
	 * Created in onCreate and set to null in onDestroy; each callback returns early when it is
	 * null, so callbacks arriving after destroy do nothing.
	 */
	IabHelper mHelper;
	String TAG = "com_torretix_sdk";

	String SKU_ID = "";
	/**
	 * Sent to the server as the o parameter of trade initial and echoed back unchanged on success.
	 */
	String gOrdId = "";
	
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	    	if (mHelper == null) return;
	        // A failed or cancelled purchase returns ReturnMsgNo -1.
	        if (result.isFailure()) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo", -1);
	    		setResult(RESULT_CANCELED, returnIntent);
	    		mActivity.finish();
	            return;
	        } else if (purchase.getSku().equals(SKU_ID)) {
	            // Consuming the item lets the same product be bought again; only a purchase of the
	            // requested SKU is consumed.
	            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	        }
	    }
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
	        new IabHelper.OnConsumeFinishedListener() {
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	    	if (mHelper == null) return;
	        if (result.isSuccess()) {
	        	String orderId = purchase.getOrderId();
	        	String purchaseData = purchase.getOriginalJson();
	        	String dataSignature = purchase.getSignature();
	        	// Order id, original JSON and signature travel through TradeInitialTask into
	        	// TradeConfirmTask.
	        	new TradeInitialTask(orderId, purchaseData, dataSignature).execute();
	        } else {
				Intent returnIntent = new Intent();
				// A failed consume returns ReturnMsgNo -2.
				returnIntent.putExtra("ReturnMsgNo", -2);
	    		setResult(RESULT_CANCELED, returnIntent);
	    		mActivity.finish();	        }
	    }
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mActivity = this;
		this.mContext = this;
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			SKU_ID = bundle.getString("gPrdId", "");
			gOrdId = bundle.getString("gOrdId", "");
		}
		 
        mHelper = new IabHelper(this, Settings.PUBLIC_KEY);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
					Intent returnIntent = new Intent();
					returnIntent.putExtra("ReturnMsgNo", -1);
					setResult(RESULT_CANCELED, returnIntent);
					mActivity.finish();
				}else{
					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper != null){
						// Request code 90001 identifies this flow when the reply comes back
						// through onActivityResult; the developer payload is empty.
						mHelper.launchPurchaseFlow(mActivity, SKU_ID, 90001, mPurchaseFinishedListener, "");    				
					}
				}
            }
        });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (mHelper == null) return;
	
	    // Pass on the activity result to the helper for handling
	    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}
	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are reported in the matching lifecycle pair.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	// client trade confirm
	private class TradeConfirmTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog loading_Dialog;
		String tradeId;
		String orderId;
		String purchaseData;
		String dataSignature;
		
		/**
		 * Argument order puts the server's tradeId before Google's orderId.
		 */
		TradeConfirmTask(String tradeId, String orderId, String purchaseData, String dataSignature){
			this.orderId = orderId;
			this.tradeId = tradeId;
			this.purchaseData = purchaseData;
			this.dataSignature = dataSignature;
		}
		@Override
		protected void onPreExecute() {
			loading_Dialog = ProgressDialog.show(mActivity, getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t","string", getPackageName())), 
																getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading","string", getPackageName())), true);	
		}

		@Override
		protected String doInBackground(Void... params) {
			String _timestamp = Util.timestamp();
			String h = "";
			try{
				//sign = hash(tradeid + ts + type)
				h = Util.MD5(tradeId + _timestamp + "buy");
			}catch (NoSuchAlgorithmException e){
			}catch (UnsupportedEncodingException e){
			}
			
			String s = "";
			try{
				// The purchase JSON holds quotes, braces and commas, so it is URL-encoded; the
				// field keeps the encoded form from here on, while the other values are appended
				// as they are.
				purchaseData = URLEncoder.encode(purchaseData, "UTF-8");
				
				String url = Settings.GOOGLE_CONFIRM_URL+ "?tradeid=" + tradeId + "&receipt=" + orderId + "&order=" + purchaseData 
									+ "&ordersign=" + dataSignature + "&ts=" + _timestamp + "&sign=" + h;
				
				s = Util.getJson(url);
			}catch(IOException e){
			}catch(Exception e){
			}
			return s;
		}
		
		@Override
		protected void onPostExecute(final String result) {
		    if (loading_Dialog.isShowing()) {
		    	loading_Dialog.dismiss();
		    }
			// doInBackground returns an empty string when the request throws, so this branch
			// covers network errors.
			if (result.equals("")){
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo", -1); 
				returnIntent.putExtra("ReturnMsg","google trade confirm error");
				setResult(RESULT_OK, returnIntent);     
				mActivity.finish();
				return;
			}
			
			try {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				// A code other than 1 gives ReturnMsgNo -2; bad JSON or a missing code field gives
				// -9.
				if(code != 1){
					Intent returnIntent = new Intent();
					returnIntent.putExtra("ReturnMsgNo", -2); 
					returnIntent.putExtra("ReturnMsg","google trade confirm error");
					setResult(RESULT_OK, returnIntent);     
					mActivity.finish();
				}else{

					// do return
					Intent returnIntent = new Intent();
					returnIntent.putExtra("ReturnMsgNo", 1); 
					returnIntent.putExtra("OrdId", tradeId);
					// The same server trade id is returned under two keys, together with the
					// caller's gOrdId.
					returnIntent.putExtra("E758_tradeSeq", tradeId);
					returnIntent.putExtra("gOrdId", gOrdId);
					setResult(RESULT_OK, returnIntent);     
					mActivity.finish();
				}
				
			} catch (JSONException e) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo", -9); 
				returnIntent.putExtra("ReturnMsg","system error");
				setResult(RESULT_OK, returnIntent);     
				mActivity.finish();
			}

		}
	
	}

	// client trade initial
	private class TradeInitialTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog loading_Dialog;
		String orderId;
		String purchaseData;
		String dataSignature;
		
		TradeInitialTask(String orderId, String purchaseData, String dataSignature){
			this.orderId = orderId;
			this.purchaseData = purchaseData;
			this.dataSignature = dataSignature;
		}
		
		@Override
		protected void onPreExecute() {
			loading_Dialog = ProgressDialog.show(mActivity, getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t","string", getPackageName())), 
																getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading","string", getPackageName())), true);	
		}

		@Override
		protected String doInBackground(Void... params) {
			String _uid = Util.getUserId(mContext);
			String _timestamp = Util.timestamp();
			Util.getIPAddress(true);
			String h = "";
			try{
				// Signed string is package name + uid + SKU + timestamp + "buy".
				h = Util.MD5(getPackageName() + _uid + SKU_ID + _timestamp + "buy");
			}catch (NoSuchAlgorithmException e){
			}catch (UnsupportedEncodingException e){
			}
			
			String s = "";
			try{
				// add_billing.aspx?p=[package]&u=[uid]&i=[gid]&o=[ordid]&ts=[timestamp]&sign=[hash(package + uid + gid + ts + type)]
				String url = Settings.GOOGLE_TradeInitial_URL+ "?p=" + getPackageName() + "&u=" + _uid + "&i=" + SKU_ID + "&o=" + gOrdId 
									+ "&ts=" + _timestamp + "&sign=" + h;
				s = Util.getJson(url);
			}catch(IOException e){
			}catch(Exception e){
			}
			return s;
		}
		
		@Override
		protected void onPostExecute(final String result) {
		    if (loading_Dialog.isShowing()) {
		    	loading_Dialog.dismiss();
		    }
			if (result.equals("")){
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo", -1); 
				returnIntent.putExtra("ReturnMsg","google trade initial error");
				setResult(RESULT_OK, returnIntent);     
				mActivity.finish();
				return;
			}
			
			int price = 0;
			try {
				// Price is the last dot-separated part of the SKU, e.g. "pack.coin.300" gives 300;
				// a non-numeric or empty last part leaves price 0.
				price = Integer.parseInt(SKU_ID.split("\\.")[SKU_ID.split("\\.").length-1]);
			}catch(Exception ex){};
			
			try {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				if(code != 1){
					Intent returnIntent = new Intent();
					returnIntent.putExtra("ReturnMsgNo", -2); 
					returnIntent.putExtra("ReturnMsg","google trade initial error");
					setResult(RESULT_OK, returnIntent);     
					mActivity.finish();
					return;
				}
				// The server's trade id feeds both the purchase tracker and the confirm request.
				String tradeid = json.getString("tradeid"); 
				
		 		// Purchase event tracking.
				Util.purchaseTracker(mActivity, "Google", tradeid, price, SKU_ID, SKU_ID);
		        
				// onPostExecute runs on the UI thread, where AsyncTask.execute must be called; the
				// activity stays open until the confirm task finishes it.
				new TradeConfirmTask(tradeid, orderId, purchaseData, dataSignature).execute();
			} catch (JSONException e) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo", -9); 
				returnIntent.putExtra("ReturnMsg","system error");
				setResult(RESULT_OK, returnIntent);     
				mActivity.finish();
			}

		}
	
	}

	

}
