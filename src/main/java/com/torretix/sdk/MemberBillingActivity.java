/*
 * Shows a dimmed, floating panel where the user picks a product and then a payment service, and
 * hands the resulting purchase URL to WebViewActivity. onCreate reads IDs from string resources
 * and intent extras, wires the two listeners, and starts two background fetches: one for the
 * header text and one for the product list. Selecting a product fetches the payment services for
 * that product's price into the second spinner. The Next button builds the purchase URL from the
 * positions selected in both spinners. onPause ends the flow with a canceled result unless
 * mPageOpened is set, and each task drops its result once the activity is finishing.
 */
package com.torretix.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.torretix.sdk.utils.PaymentsListItemAdapter;
import com.torretix.sdk.utils.ProductsListItemAdapter;
import com.torretix.sdk.utils.Util;
import com.torretix.sdk.utils.payment;
import com.torretix.sdk.utils.product;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberBillingActivity extends Activity {
	/**
	 * Both fields hold this activity, so the anonymous listeners and inner tasks can reach it
	 * without qualified this references.
	 */
	Activity mActivity;
	Context mContext;
	/**
	 * Read from a string resource in onCreate; it is appended unencoded to the product-list,
	 * header-text and purchase URLs.
	 */
	String _gameId;
	String _facId;
	String _facKey;
	/**
	 * Comes from the launching intent, defaults to an empty string, and is URL-encoded into the
	 * facextra parameter.
	 */
	String _facExtra;
	/**
	 * A value of 2 switches both the service-list URL and the purchase URL to the HK endpoints;
	 * any other value, including the default 1, uses the standard ones.
	 */
	Integer _tradeType;
	
	/**
	 * Filled by GetPrdTask; positions of mPrds index into it, so it must be set before a selection
	 * callback or a Next click reads it.
	 */
	List<product> _pList;
	/**
	 * Rebuilt by GetSrvTask for each selected price; positions of mPays index into it.
	 */
	List<payment> _pyList;
	/**
	 * Set just before the detail page starts and cleared by the next onPause, so that one pause
	 * does not end the flow.
	 */
	boolean mPageOpened;
	
    //UI Component
    TextView mFacName;
    TextView mFacAnn;
    Spinner mPrds;
    Spinner mPays;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		mContext = this;
		
		// The identifiers are looked up by name at runtime, so the host app must define these
		// strings; an identifier of 0 makes getString throw Resources.NotFoundException.
		_gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		_facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		_facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));
		
		// getExtras returns null when the intent has no extras, so callers must start this
		// activity with an extras bundle.
		Bundle b = getIntent().getExtras();	
		_facExtra = b.getString("facExtra", "");
		_tradeType = b.getInt("tradeType", 1);
		
		// requestWindowFeature only works before content is set, which is why it runs ahead of
		// setContentView.
		mActivity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, 
                WindowManager.LayoutParams.FLAG_DIM_BEHIND); 

		getRotation(mContext);
		
		// Wrap-content size together with FLAG_DIM_BEHIND and dimAmount 0.5 makes the activity
		// draw as a panel over a half-darkened background.
		WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        mActivity.getWindow().setAttributes(params);
		setContentView(getResources().getIdentifier("com_torretix_sdk_activity_billing", "layout", getPackageName()));
		
		// Touches outside the panel do not finish it, so only Next or a pause ends the screen.
		setFinishOnTouchOutside(false);
		
		mFacName = (TextView)findViewById(getResources().getIdentifier("member_billing_facName", "id", getPackageName()));
		mFacAnn = (TextView)findViewById(getResources().getIdentifier("member_billing_fac_ann", "id", getPackageName()));
		mPrds = (Spinner)findViewById(getResources().getIdentifier("member_billing_prdspinner", "id", getPackageName()));
		mPays = (Spinner)findViewById(getResources().getIdentifier("member_billing_srvspinner", "id", getPackageName()));
		
		// Besides user choices, the spinner normally reports a selection once GetPrdTask sets its
		// adapter, so services for the first product load without user action.
		mPrds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	Integer price = _pList.get(position).Price;
		    	// For example, a price of 3000 shows the big-amount notice and 1500 does not; the
		    	// service fetch below runs in both cases because show() does not block.
		    	if (price > 2000) {
        			new AlertDialog.Builder(mContext)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setMessage(getResources().getString(getResources().getIdentifier("mycard_big_amount", "string", getPackageName())))
					.setTitle(getString(getResources().getIdentifier("com_torretix_sdk_redeem_prize_confirm_title", "string", getPackageName())))
					.setPositiveButton(getString(getResources().getIdentifier("com_torretix_sdk_detail", "string", getPackageName())),
							new DialogInterface.OnClickListener() {
								@SuppressLint("Override")
								public void onClick(DialogInterface dialog, int which) {
									// Starting this page pauses the billing screen; onPause
									// leaves it open, and the user comes back here.
									Intent intent = new Intent(mContext, WebViewActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("showClose", true);
									intent.putExtra("1758sdk_url", "http://events.example/sdk/ttg/mycard/index.html");
									mPageOpened = true;
									startActivity(intent);
							   }})
											 
					.setNegativeButton(getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getPackageName())),
							 new DialogInterface.OnClickListener() {
								@SuppressLint("Override")
								public void onClick(DialogInterface dialog, int which) {
					                  // we just close the dialog
								}
					}).show();
		    	}
		    	// The price is sent as text and appended directly after the service-list base URL
		    	// in GetSrvTask.
		    	new GetSrvTask().execute(String.valueOf(price));  
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
		
		Button bNext = (Button)findViewById(getResources().getIdentifier("member_billing_next", "id", getPackageName()));
		bNext.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				// getSelectedItemPosition returns -1 when the payment spinner has no items, for
				// example after a failed or empty service fetch; the error is shown and the screen
				// stays open.
				if (mPays.getSelectedItemPosition() < 0) {
					new AlertDialog.Builder(mContext)
				    .setMessage(getResources().getString(getResources().getIdentifier("action_ingame_not_available", "string", getPackageName())))
				    .setCancelable(true)
				    .setTitle("Error")
				    .show();
					return;
				}
				
				// Both positions index the lists behind the current adapters, so each list must be
				// replaced together with its adapter to keep them aligned.
				Integer price = _pList.get(mPrds.getSelectedItemPosition()).Price;
				String srvId = _pyList.get(mPays.getSelectedItemPosition()).PaymentServiceId;
				// The service id, user id and facExtra are encoded; _gameId and the integer price
				// are appended as they are.
				String _uid = Util.getUserId(mContext);
				
 
				// For example, a service id "A B" becomes serviceid=A+B, because URLEncoder turns
				// a space into a plus sign; trackId is left empty.
				String url = Settings.TO_BILLING_PURCHASE + 
						"?serviceid=" + encodeParam(srvId) +
						"&product=" + _gameId +
						"&userid=" + encodeParam(_uid) + 
						"&price=" + price +
						"&item=" + _gameId +
						"&facextra=" + encodeParam(_facExtra) + 
						"&acctSrc=1758" + 
						"&trackId=";
				
				// The HK URL is built from scratch rather than edited, and it carries neither
				// acctSrc nor trackId.
				if (_tradeType == 2) {
					//HK
					url = Settings.TO_BILLING_PURCHASE_HK +
							"?serviceid=" + encodeParam(srvId) +
							"&product=" + _gameId +
							"&userid=" + encodeParam(_uid) +
							"&price=" + price +
							"&item=" + _gameId +
							"&facextra=" + encodeParam(_facExtra);
				}
				
				Intent intent = new Intent(mContext, WebViewActivity.class);
				// FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to
				// WebViewActivity, so whatever it sets with setResult reaches the caller that
				// started billing; this pairs with plain startActivity and the finish that
				// follows.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				intent.putExtra("1758sdk_url", url);
				mActivity.startActivity(intent);
				mActivity.finish();
			}  
		});
		
		new GetFacInfoTask().execute();
		new GetPrdTask().execute();
	}
	
	@Override
    protected void onResume() {
      super.onResume();
      Util.screenTracker(this);
    }
	
	// Leaving the screen cancels the billing flow with a system error result
	@Override 
    public void onPause() { 
        super.onPause(); 
        // The big-amount notice's detail page is opened by this screen; the user comes back here.
        if (mPageOpened) {
            mPageOpened = false;
            return;
        }
        // Any other pause counts, so turning the screen off or opening another activity also ends
        // the flow.
        Intent returnIntent = new Intent(); 
        returnIntent.putExtra("ReturnMsgNo", -81); 
        returnIntent.putExtra("ReturnMsg", "system error");
        // setResult has to come before finish for the caller to receive the code and message.
        setResult(RESULT_CANCELED, returnIntent); 
        mActivity.finish(); 
    }
	
	/**
	 * A null value becomes an empty parameter rather than the text "null"; UTF-8 is a charset that
	 * every Java platform must support, so the catch branch only satisfies the checked exception.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	/**
	 * Maps the display rotation to a label: 0 and 180 give portrait, while 90 and every other
	 * value, such as 270, give landscape.
	 */
	private String getRotation(Context context) {
        final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        String orient = "";
        switch (rotation) {
            case Surface.ROTATION_0:
                orient = "portrait";
                break;
            case Surface.ROTATION_90:
                orient = "landscape";
                break;
            case Surface.ROTATION_180:
                orient = "portrait";
                break;
            default:
            	orient = "landscape";
                break;
        }
        return orient;
    }
	
	@Override
	public void onStart() {
		super.onStart();	 
		// Paired with reportActivityStop in onStop, so Analytics measures how long the screen is
		// visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	 
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	/**
	 * Fetches a text file named after the game id and expects "name,announcement"; for example
	 * "Shop,Sale today" sets the name to "Shop" and the announcement to "Sale today".
	 */
	private class GetFacInfoTask extends AsyncTask<Void, Void, String> {
		/**
		 * Each task owns its own progress dialog, so the header and product fetches started
		 * together can show overlapping spinners.
		 */
		private ProgressDialog loading_Dialog;
        @Override
        protected void onPreExecute() {
            loading_Dialog = ProgressDialog.show(mActivity, getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t", "string", getPackageName())) , 
                    getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading", "string", getPackageName())),
                    true);
        }
 
        @Override
        protected String doInBackground(Void... params) {
            String json = "";
			try {
				// Any exception is swallowed and the empty string is returned.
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
        	if(loading_Dialog.isShowing()) {
        		loading_Dialog.dismiss();
        	}
        	// An empty result splits into one empty element, so the name is blanked and the
        	// announcement keeps its layout text.
        	String[] info = result.split(",");
        	mFacName.setText(info[0]);
        	if (info.length > 1) {
        		mFacAnn.setText(info[1]);
        	}
        }
    }
	
	/**
	 * Loads the game's products as a JSON array of objects with ProductImg, Price and ProductDesc,
	 * and binds them to the product spinner.
	 */
	private class GetPrdTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog loading_Dialog;
        @Override
        protected void onPreExecute() {
            loading_Dialog = ProgressDialog.show(mActivity, getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t", "string", getPackageName())) , 
                    getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading", "string", getPackageName())),
                    true);
        }
 
        @Override
        protected String doInBackground(Void... params) {
            String json = "";
			try {
				String url = Settings.GET_PRODUCT_LIST_URL + "?gameid=" + _gameId;
				json = Util.getJson(url);
			} catch (IOException e) {
			} catch (Exception e) {
			}
			
            return json;
        }
        @Override
        protected void onPostExecute(String result) {
        	if (mActivity.isFinishing()) return; // onPause has already finished this screen
        	if(loading_Dialog.isShowing()) {
        		loading_Dialog.dismiss(); // dismiss the dialog after getting all products
        	}
        	
        	// An empty string is what doInBackground returns when the request threw.
        	if (result.equals("")) {
        		new AlertDialog.Builder(mContext)
				    .setMessage(getResources().getString(getResources().getIdentifier("action_ingame_not_available", "string", getPackageName())))
				    .setCancelable(true)
				    .setTitle("Error")
				    .show();
				return;
			}
        	try {
        		_pList = new ArrayList<product>();
            	JSONArray prds = new JSONArray(result);
            	for (int i=0; i<prds.length(); i++) {
            		product item = new product();
            		item.ProductImg = prds.getJSONObject(i).getString("ProductImg");
            		// getInt throws JSONException for a non-numeric Price, which sends the whole
            		// response to the error dialog.
            		item.Price = prds.getJSONObject(i).getInt("Price");
            		item.ProductDesc = prds.getJSONObject(i).getString("ProductDesc");
            		_pList.add(item);
            	}
            	// Setting the adapter makes the spinner select the first product, which starts
            	// GetSrvTask for that price.
            	ProductsListItemAdapter adapter = new ProductsListItemAdapter(mActivity, mContext, _pList);
                mPrds.setAdapter(adapter);	
        	} catch (JSONException e) {
        		new AlertDialog.Builder(mContext)
				    .setMessage(getResources().getString(getResources().getIdentifier("action_ingame_not_available", "string", getPackageName())))
				    .setCancelable(true)
				    .setTitle("Error")
				    .show();
				return;
        	}
        }
    }
	
	/**
	 * params[0] carries the selected product's price as text.
	 */
	private class GetSrvTask extends AsyncTask<String, Void, String> {
		private ProgressDialog loading_Dialog;
        @Override
        protected void onPreExecute() {
            loading_Dialog = ProgressDialog.show(mActivity, getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t", "string", getPackageName())) , 
                    getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading", "string", getPackageName())),
                    true);
        }
 
        @Override
        protected String doInBackground(String... params) {
			// The price is glued onto the base URL with no separator; for example, a price of 150
			// requests the base URL followed by "150".
			String url = Settings.GET_SERVICE_LIST_URL + params[0];
                                                                                                                                                
            if (_tradeType == 2) {
            	url = Settings.GET_SERVICE_LIST_URL_HK + params[0];
            }
        	
            String json = "";
			try {
				json = Util.getJson(url);
			} catch (IOException e) {
			} catch (Exception e) {
			}
			
            return json;
        }
        @Override
        protected void onPostExecute(String result) {
        	if (mActivity.isFinishing()) return; // onPause has already finished this screen
        	if(loading_Dialog.isShowing()) {
        		loading_Dialog.dismiss();
        	}
        	
        	if (result.equals("")) {
        		new AlertDialog.Builder(mContext)
				    .setMessage(getResources().getString(getResources().getIdentifier("action_ingame_not_available", "string", getPackageName())))
				    .setCancelable(true)
				    .setTitle("Error")
				    .show();
				return;
			}
        	try {
        		_pyList = new ArrayList<payment>();
        		// The response must be an object whose "Table" field holds the rows; getString
        		// returns its JSON text, which is then parsed as an array.
        		JSONObject tmp = new JSONObject(result);
        		JSONArray payments = new JSONArray(tmp.getString("Table"));
            	for (int i=0; i<payments.length(); i++) {
            		payment item = new payment();
            		// FactoryName, Price, StoreProductServiceId and FactoryImg map onto the
            		// payment fields; a missing key throws and the error dialog is shown.
            		item.PaymentName = payments.getJSONObject(i).getString("FactoryName");
            		item.Price = payments.getJSONObject(i).getInt("Price");
            		item.PaymentServiceId = payments.getJSONObject(i).getString("StoreProductServiceId");
            		item.PaymentImg = payments.getJSONObject(i).getString("FactoryImg");
            		_pyList.add(item);
            	}
            	PaymentsListItemAdapter adapter = new PaymentsListItemAdapter(mActivity, mContext, _pyList);
                // A new adapter resets the selection to the first service, so Next uses that
                // service unless the user picks another.
                mPays.setAdapter(adapter);		
        	} catch (JSONException e) {
        		new AlertDialog.Builder(mContext)
				    .setMessage(getResources().getString(getResources().getIdentifier("action_ingame_not_available", "string", getPackageName())))
				    .setCancelable(true)
				    .setTitle("Error")
				    .show();
				return;
        	}
        }
    }
}
