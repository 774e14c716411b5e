/*
 * Routes an in-game purchase request to one of three payment paths and reports outcomes through
 * the passport delegate. initSDK must run first, since it sets the static AppKey, iswebpay and
 * webpayurl that startPurchase and webpay read. startPurchase sends the request to googlepay when
 * isGooglePlay is "true", and otherwise to webpay or taomipay according to iswebpay. webpay opens
 * a signed URL with an ACTION_VIEW intent, and googlepay hands off to JniHelper and hears back
 * through mGooglePaymentListener. taomipay posts a signed form on a background thread, then starts
 * the MyCardSDK pay activity with the returned auth code.
 */
package com.privelix.passport.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torretix.sdk.cocos2d.GooglePaymentListener;
import com.torretix.sdk.cocos2d.JniHelper;
import com.privelix.passport.ASynPassport;
import com.privelix.passport.IWYDPurchase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;

public class WYDTaoMiPurchase extends IWYDPurchase{
	/**
	 * url, urlConnection and apiResponse are written by createConnection and parseResponse while
	 * taomipay's worker thread runs.
	 */
	URL url;
	HttpURLConnection urlConnection;
	JSONObject apiResponse;
	/**
	 * Static, so the settings that initSDK stores are shared by every instance; this stays false
	 * unless initSDK read exactly the string "true".
	 */
	static boolean iswebpay;
	static String AppKey;
	static String webpayurl;
	
	static final String TAG = "WYDTaoMiPurchase";

	public WYDTaoMiPurchase(Context context) {
		super(context);
		Log.i(TAG,"WYDTaoMiPurchase");
	}

	@Override
	public void initSDK(String param) {
		// the config holds the AppKey, so it is not logged
		Log.i(TAG,"initSDK");
		try {
			// getJSONObject throws if a section is missing, so a config without SDKInitConfig
			// changes none of the statics, while one lacking only SDKOtherConfig sets AppKey but
			// keeps the earlier iswebpay and webpayurl.
			JSONObject sdkconf 			= new JSONObject(param);
			JSONObject SDKInitConfig 	= sdkconf.getJSONObject("SDKInitConfig");
			AppKey = SDKInitConfig.optString("AppKey", "");
			JSONObject SDKOtherConfig 	= sdkconf.getJSONObject("SDKOtherConfig");
			iswebpay = SDKOtherConfig.optString("iswebpay", "").equals("true");//false:淘米，true：webpay
			webpayurl = SDKOtherConfig.optString("webpayurl", "");
			Log.i(TAG,"iswebpay:"+iswebpay);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void startPurchase(String str) {
		 Log.i(TAG,"startPurchase"+str);
		try {
			JSONObject g = new JSONObject(str);
			// The comparison is case sensitive, so "TRUE" or a missing key falls through to webpay
			// or taomipay.
			boolean gp = g.optString("isGooglePlay", "").equals("true");
			if(gp)//gp
				googlepay(str);
			else
				if(iswebpay){//webpay
					webpay(str);
				}else{//淘米
					taomipay(str);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*webpay*/
	private void webpay(String str) {
		 Log.i(TAG,"webpay,"+webpayurl+",str,"+str+",playerotherinfo,"+WYDTaoMiAccount.playerotherinfo);
		try {
			// WYDTaoMiAccount.playerotherinfo must be JSON holding a "player" object, or the
			// JSONException catch below ends the call before any intent is sent.
			JSONObject playerotherinfo = new JSONObject(WYDTaoMiAccount.playerotherinfo);
			JSONObject player = playerotherinfo.getJSONObject("player");
			//user_id
			String user_id = player.optString("roleId","");
			//server_id
			String server_id = player.optString("serverId","");
			//char_id
			String char_id = "";
			
			//Product_id 用户购买的商品ID
			String product_id = "37";
			//time 当前系统时间，自1970 年1 月1 日（UTC）以来的毫秒数
			long time = System.currentTimeMillis();
			//sign
			String signData = "" + server_id + user_id + char_id + product_id + AppKey + time;
			// The signature input is server_id, user_id, the empty char_id, product_id, AppKey and
			// time joined with no separators, hashed into 40 lowercase hex characters.
			String sign = sha1(signData); 
			
			// user_id and server_id are appended as they are, without URL encoding, and char_id
			// goes out with an empty value to match its empty part in the signature.
			String payurl = webpayurl+"?user_id="+user_id+"&server_id="+server_id+"&char_id="+"&product_id="+product_id+"&time="+time+"&sign="+sign;
			Log.i(TAG,"webpayurl="+payurl);
			
			Intent intent = new  Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(payurl));
			// webpay itself makes no delegate callback after the intent is started.
			ASynPassport.getMainActivity().startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}
	
	/*GooglePlay支付*/
	public void googlepay(String json) {
		Log.i(TAG,"onGooglePlayPay,"+json);
		try {
			JSONObject js = new JSONObject(json);
			String sOrderId = js.optString("orderid", "");
			String productId = js.optString("payPointId", "");

			// An empty payPointId shows a toast and skips JniHelper, so neither listener method
			// fires for that request.
			if (TextUtils.isEmpty(productId)) {
				Toast.makeText(ASynPassport.getMainActivity(), "productId is null!", Toast.LENGTH_SHORT).show();
			} else {
				JniHelper.googlepayment(ASynPassport.getMainActivity(), productId, sOrderId,mGooglePaymentListener);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Success forwards userId, orderId and googleOrderId in that order, and failure reports an
	 * empty string to the delegate.
	 */
	GooglePaymentListener mGooglePaymentListener = new GooglePaymentListener(){ 
		 
		@Override
		public void cocoPaymentSuccess(final String userId, final String orderId, final String googleOrderId) {
			WYDTaoMiPurchase.this.onProPurchaseSuccessCallback(userId,orderId,googleOrderId);
		
		}
		 
		@Override 
		public void cocoPaymentFaild() {
			ASynPassport.getCurrentPasspor().getDelegate().onProductPurchaseFail("");
		} 
	};
 
	
	
	/**
	 * Puts the arguments under keys param1, param2 and so on, in argument order. For example
	 * ("u1","o9","g7") gives {"param1":"u1","param2":"o9","param3":"g7"}, and no arguments send
	 * {}.
	 */
	void onProPurchaseSuccessCallback(final String... strings) {
		JSONObject jsonObj = new JSONObject();
		try {
		if(strings.length>0){
			for (int i = 0; i < strings.length; i++) {
				jsonObj.put("param"+(i+1), strings[i]);
			} 
		}
		ASynPassport.getCurrentPasspor().getDelegate().onCompleteTransaction(jsonObj.toString());
		} catch (JSONException e) {  
			e.printStackTrace();
		}
	}
	

	/*淘米支付*/
	MyCardSDK sdk;
	/**
	 * parameters, transactionId and authCode are filled in by taomipay's worker thread on each
	 * request.
	 */
	HashMap<String, String> parameters;
	static String transactionId;
	String authCode;
	
	/**
	 * Appended last to the MD5 sign input in taomipay.
	 */
	static final String API_KEY = "YOUR_API_KEY";
	/**
	 * Passed as the first argument of StartPayActivityForResult.
	 */
	static final boolean SANDBOX = true; // 是否为Sandbox測試環境
	
	/**
	 * Carries the purchase JSON into the worker thread as sJson, since the anonymous run method
	 * takes no arguments.
	 */
	public abstract static class MyThreadRunnable implements Runnable{
		String sJson = "";
		public MyThreadRunnable(String js) {
			sJson = js;
		}
	}

	public void taomipay(final String payJson){
		Log.i(TAG,"taomipay()");
		// The SDK object is built on the calling thread before the worker starts.
		sdk = new MyCardSDK(ASynPassport.getMainActivity());
		Thread thread = new Thread(new MyThreadRunnable(payJson) {
			
			@Override
			public void run() {
				// Locking on the main activity makes concurrent taomipay workers run one at a
				// time, so they do not interleave writes to parameters, urlConnection and the
				// other shared fields.
				synchronized (ASynPassport.getMainActivity()) {
					
					Log.i(TAG,"TaoMiPayJSON："+sJson);
					try {
		        			parameters = new HashMap<String,String>();
		        			final JSONObject json = new JSONObject(sJson);
		        			parameters.put("server_id",json.optString("serverId", ""));// 伺服器id
		        			parameters.put("user_id",json.optString("playerId", ""));// 使用者在遊戲的id
		        			// With an empty orderid only server_id and user_id are set, no request
		        			// is made and no callback fires.
		        			if(TextUtils.isEmpty(json.optString("orderid", ""))){
		        				Log.i(TAG," orderid is empty!");
		        			}else{
		        				parameters.put("char_id",json.optString("orderid", ""));// 角色id
		    	        			parameters.put("product_id",json.optString("productId", ""));// 商品id
		    	        			// The sign entry that follows is the MD5 of server_id,
		    	        			// user_id, char_id, product_id, amount and API_KEY
		    	        			// concatenated in that order.
		    	        			parameters.put("amount",json.optString("amount", ""));// 交易金额
		    	        			// ------------------------------------------------------------------------
		    	        			// sign (加密方式：MD5)
				        			parameters.put("sign",MD5(parameters.get("server_id") + parameters.get("user_id")+ parameters.get("char_id")+ parameters.get("product_id")+ parameters.get("amount")+ API_KEY));
		
				        			Log.i(TAG,"URLJson:"+DelegateTaoMi.getJsonstr());
				        			// An empty or malformed auth_url makes new URL throw
				        			// MalformedURLException, an IOException that the catch below
				        			// logs.
				        			String AUTH_URL = new JSONObject(DelegateTaoMi.getJsonstr()).getJSONObject("SDKOtherConfig").optString("auth_url", "");
				        			Log.i(TAG,"AUTH_URL:"+AUTH_URL);
				        			urlConnection = createConnection(AUTH_URL,parameters);
				        			Log.i(TAG,"parameters数据:server_id:"+parameters.get("server_id")+",user_id:"+parameters.get("user_id")+",char_id:"+parameters.get("char_id")+",product_id:"+parameters.get("product_id")+",amount:"+parameters.get("amount")+",sign:"+parameters.get("sign"));
				        			// The form body must be written and closed before
				        			// getInputStream sends the request and reads the reply.
				        			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
		                
			                
				        			writeStream(out,parameters);
				        			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		
				        			final String response = readStream(in);
				        			Log.i(TAG,"response:"+response);
				        			apiResponse = parseResponse(response);
				        			// getString throws when tx_id or auth_code is absent, so the
				        			// pay activity is not started.
				        			transactionId = apiResponse.getString("tx_id");
				        			authCode = apiResponse.getString("auth_code");
				        			Log.i(TAG,"authCode:"+authCode);
				        			if(!TextUtils.isEmpty(authCode)){
				        				sdk.StartPayActivityForResult(SANDBOX,authCode);
				        			}else{
				        				Log.i(TAG,"authCode is null!");
				        			}
		        			}
		            } catch (JSONException e) {  
		            		e.printStackTrace();
		            		Log.i(TAG,"JSONException");
		            } catch (IOException e) {
		            		e.printStackTrace();
		            		Log.i(TAG,"IOException");
		            }catch(NullPointerException e){
		            		e.printStackTrace();
		            		Log.i(TAG,"NullPointerException");
		            }
		        }
			}
		});
		thread.start();
	}

	/**
	 * Stores the URL and connection in fields and returns without connecting. Chunk length 0
	 * selects the default chunk size, so no Content-Length header is sent.
	 */
	private HttpURLConnection createConnection(String urlString, HashMap<String, String> parameters) throws IOException {

	    // ----------------------------------------------------------------------
	    // 連接設置
	    url = new URL(urlString);
	    urlConnection = (HttpURLConnection) url.openConnection();
	    
	    // 參數設置
	    urlConnection.setDoInput(true);
	    urlConnection.setDoOutput(true);
	    urlConnection.setChunkedStreamingMode(0);
	    urlConnection.setRequestMethod("POST");
	    urlConnection.setUseCaches(false);
	    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");                    
	
	    return urlConnection;
	}

	/**
	 * Builds key=value pairs joined by "&" in HashMap iteration order, which is unspecified.
	 * URLEncoder turns a space into "+", so user_id "a b" is sent as user_id=a+b.
	 */
	private void writeStream(OutputStream out, HashMap<String, String> parameters) throws IOException {

	    // 請求参數
	    StringBuilder parameterString = new StringBuilder();
	    boolean first = true;
	    for (Map.Entry<String, String> entry : parameters.entrySet()) {
	        if (first){
	            first = false;
	        }else{
	        		parameterString.append("&");
	        }
	        parameterString.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	        parameterString.append("=");
	        // The values come from optString or MD5, so none is null unless MD5 failed and
	        // returned null.
	        parameterString.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	    }
	    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
	    writer.write(parameterString.toString());
	    writer.flush();
	    // Closing the writer also closes out, so the later out.close() acts on a stream that is
	    // already closed.
	    writer.close();
	    out.close();
	}
	
	/**
	 * Joins the response lines with the line breaks removed and decodes them with the platform
	 * default charset.
	 */
	private String readStream(InputStream in) throws IOException {

	    BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    StringBuffer sb = new StringBuffer();
	    String inputLine;
	    while ((inputLine = br.readLine()) != null) {
	        sb.append(inputLine);
	    }
	
	    final String response = sb.toString();
	    Log.d("Api Response", response);
	    return response;
	}
	
	/**
	 * Also assigns apiResponse, so the caller's own assignment stores the same object again.
	 */
	private JSONObject parseResponse(String response) throws JSONException {

		return apiResponse = new JSONObject(response);
	}
	
	/*MD5*/
	public static String MD5(String s) {  
		String result 				= null;
		try {
		    byte[] btInput 	= s.getBytes("UTF-8");
		    // 獲得MD5摘要算法的 MessageDigest 對象
		    MessageDigest mdInst = MessageDigest.getInstance("MD5");
		    // 重置摘要
		    mdInst.reset();
		    // 獲得摘要
		    byte[] md 				= mdInst.digest(btInput);
		    // 把摘要轉換成十六進位的字串形式
		    StringBuffer hexString = new StringBuffer();
		    int i;
		    
		    for (i = 0; i < md.length; i++) {
		        int shift 		= (md[i] & 0xFF);
		        String tmp	 	= Integer.toHexString(shift);
		        // Pads single-digit bytes, so byte 0x0a gives "a", which becomes "0a", and every
		        // byte yields two characters.
		        if (tmp.length() == 1) {
		            hexString.append("0");
		        }
		        hexString.append(tmp);
		    }
		    result = hexString.toString();	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;  
	}
	    
	/*SHA1*/
	public static String sha1(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Static getInstance method is called with hashing SHA
		MessageDigest md 		= MessageDigest.getInstance("SHA-1");
		// Reset
		md.reset();
		// digest() method called
		// to calculate message digest of an input
		// and return array of byte
		byte[] hex 				= md.digest(input.getBytes("UTF-8"));
		StringBuffer sb 			= new StringBuffer();
	    for (int i = 0; i < hex.length; i++) {
	       // Adding 0x100 forces three hex digits and substring(1) drops the first, so byte 0x0a
	       // becomes 0x10a, then "10a", then "0a".
	       sb.append(Integer.toString((hex[i] & 0xff) + 0x100, 16).substring(1));
	   }
		return sb.toString();
	}

}
