// Stand-in for the MyCard payment SDK's pay screen (tw.com.mycard.paymentsdk): started by MyCardSDK for
// result; it answers at once with RESULT_OK and Config.PaySDK_Result = {"returnCode":"1",
// "payResult":..., "authCode":...}, payResult "3" (paid) only when MyCardSDK.setPaidForTesting(true)
// was called, "0" (not paid) otherwise.
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class PaySDKActivity extends Activity {
	public static final String EXTRA_AUTH_CODE = "authCode";
	public static final String EXTRA_SANDBOX = "sandbox";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String authCode = getIntent().getStringExtra(EXTRA_AUTH_CODE);
		JSONObject result = new JSONObject();
		try {
			result.put("returnCode", "1");
			result.put("payResult", MyCardSDK.isPaidForTesting() ? "3" : "0");
			result.put("authCode", authCode == null ? "" : authCode);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Log.i("MyCardSDK", "pay result: " + result);
		Intent data = new Intent();
		data.putExtra(Config.PaySDK_Result, result.toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
