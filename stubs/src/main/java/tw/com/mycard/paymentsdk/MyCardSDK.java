// Stand-in for the MyCard payment SDK's MyCardSDK (tw.com.mycard.paymentsdk): StartPayActivityForResult
// starts its pay screen (PaySDKActivity) for result, request code 9999, on the activity it was made
// with. The pay screen answers unpaid unless a test has called setPaidForTesting(true).
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MyCardSDK {
	public static final int REQUEST_CODE = 9999;

	private static volatile boolean sPaidForTesting;

	private final Activity mActivity;

	public MyCardSDK(Activity activity) {
		mActivity = activity;
	}

	/** May be called from any thread: the pay screen is started on the main thread. */
	public void StartPayActivityForResult(final boolean sandbox, final String authCode) {
		Log.i("MyCardSDK", "StartPayActivityForResult sandbox=" + sandbox + " authCode=" + authCode);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(mActivity, PaySDKActivity.class);
				intent.putExtra(PaySDKActivity.EXTRA_AUTH_CODE, authCode);
				intent.putExtra(PaySDKActivity.EXTRA_SANDBOX, sandbox);
				mActivity.startActivityForResult(intent, REQUEST_CODE);
			}
		});
	}

	/** Test hook: whether the pay screen answers paid (payResult "3"). Default false (unpaid). */
	public static void setPaidForTesting(boolean paid) {
		sPaidForTesting = paid;
	}

	static boolean isPaidForTesting() {
		return sPaidForTesting;
	}
}
