/*
 * Starts and stops a JniHelper service as the activity resumes and pauses, and after a qualifying
 * payment result posts the transaction id to a configured server. activityOnCreate must run first,
 * because it stores the JSON config and creates the parameters map that onActivityResult fills. A
 * worker thread then reads trade_Process_url from the config's SDKOtherConfig object, opens a POST
 * with createConnection, sends the form body through writeStream and logs the reply through
 * readStream.
 */
package com.privelix.passport.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torretix.sdk.cocos2d.JniHelper;
import com.privelix.passport.ASynPassport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

import wyd.adapter.WydDelegateBase;

public class DelegateTaoMi implements WydDelegateBase {
	static final String TAG = "DelegateTaoMi";
	/**
	 * Raw config JSON, parsed again on each qualifying payment to find the trade URL.
	 */
	static String Jsonstr;

	public static String getJsonstr() {
		return Jsonstr;
	}

	public static void setJsonstr(String jsonstr) {
		Jsonstr = jsonstr;
	}

	public static void activityOnCreate(Bundle bd, Activity ac, String js) {
		Log.i(TAG, "js:"+js);
		// Each call starts from an empty map, dropping any earlier tx_id.
		parameters = new HashMap<String, String>();
		setJsonstr(js);
	}
	
	@Override
	public void onResume() {
		JniHelper.startService(ASynPassport.getMainActivity());
	}

	@Override
	public void onPause() {
		JniHelper.stopService(ASynPassport.getMainActivity());
	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onFinish() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onCreate() {

	}

	// ===MYCARD====//
	URL url;
	HttpURLConnection urlConnection;
	/**
	 * Static, so it is shared across instances; onActivityResult puts only tx_id into it, making
	 * the body tx_id=<encoded id>.
	 */
	static HashMap<String, String> parameters ;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");
		// Other request codes are ignored after the log line.
		if (requestCode == 9999) {
			switch (resultCode) {
			case Activity.RESULT_OK: {
				try {
					// A malformed result string goes to the JSONException handler, and nothing is
					// posted.
					JSONObject js = new JSONObject(
							data.getStringExtra(Config.PaySDK_Result));
					String returnCode = js.optString("returnCode");
					String payResult = js.optString("payResult");
					// optString yields "" for missing keys, so absent fields fail this test
					// instead of throwing.
					if (returnCode.equals("1") && payResult.equals("3")) {
						Log.d("Mycard Response", js.toString());
						// Network I/O cannot run on Android's main thread, so it gets its own
						// thread; any failure there, such as a missing SDKOtherConfig, is only
						// printed.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									parameters.put("tx_id", WYDTaoMiPurchase.transactionId);
									JSONObject config = new JSONObject(getJsonstr());

									JSONObject obj = config
											.getJSONObject("SDKOtherConfig");
									// With the default "", new URL in createConnection throws, and
									// the catch below absorbs it.
									String TRADE_PROCESS_URL = obj.optString(
											"trade_Process_url", "");
									urlConnection = createConnection(
											TRADE_PROCESS_URL, parameters);
									OutputStream out = new BufferedOutputStream(
											urlConnection.getOutputStream());
									writeStream(out, parameters);
									InputStream in = new BufferedInputStream(
											urlConnection.getInputStream());
									readStream(in);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
						thread.start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}

			default: {
				Log.d("Mycard", "Cancel Transaction");
			}
				break;
			}
		}
	}

	private HttpURLConnection createConnection(String urlString,
			HashMap<String, String> parameters) throws IOException {
		url = new URL(urlString);
		urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setDoInput(true); // getInputStream();
		urlConnection.setDoOutput(true); // getOutputStream()
		// Chunk length 0 selects the default chunk size, so the body length need not be known in
		// advance.
		urlConnection.setChunkedStreamingMode(0);
		urlConnection.setRequestMethod("POST");
		urlConnection.setUseCaches(false);
		urlConnection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		return urlConnection;
	}

	private void writeStream(OutputStream out,
			HashMap<String, String> parameters) throws IOException {
		// Joins UTF-8 URL-encoded key=value pairs with &; for example {tx_id: "a b"} becomes
		// tx_id=a+b, and an empty map gives an empty body.
		StringBuilder parameterString = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			if (first) {
				first = false;
			} else {
				parameterString.append("&");
			}
			parameterString.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			parameterString.append("=");
			parameterString.append(URLEncoder.encode(entry.getValue(), "UTF-8"));

		}
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out,
				"UTF-8"));
		writer.write(parameterString.toString());
		writer.flush();
		// The body must be fully written and closed before getInputStream is called.
		writer.close();
		out.close();
	}

	private String readStream(InputStream in) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		StringBuffer sb = new StringBuffer();
		String inputLine;
		while ((inputLine = br.readLine()) != null) {
			sb.append(inputLine);
		}
		String response = sb.toString();
		Log.d("Api Response", response);
		return response;
	}
}
