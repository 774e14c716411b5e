/*
 * Presents a dialog-styled screen where the user picks a payment method and, for some methods, a
 * region, then hands off to the matching payment screen. On creation it reads the game and vendor
 * identifiers from string resources, starts GetFacInfoTask to fetch a comma-separated description
 * that fills the header and hides unsupported methods, and wires the Next button. Google,
 * micropayment and MOL choices start another activity that inherits this one's result target, then
 * close this screen. The in-game choice runs InGameTask or InGameHKTask, which request a signed
 * authorization and open the returned URL in WebViewActivity. Pausing for any reason sets a
 * cancelled result and finishes the activity.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.torretix.sdk.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberPurchaseActivity extends Activity {

	/**
	 * Identifiers read from the host app's string resources in onCreate; _facExtra comes from the
	 * launching intent and is passed on by every payment path.
	 */
	String _gameId, _facId, _facKey;
	String _facExtra, _apkType;
	Activity mActivity;
	Context mContext;

	Button mNextBtn;
	RadioButton mMicro, mIngame, mGoogle, mTW, mHK, mMol;
	TextView mFacName, mFacAnn;

	/**
	 * Set from the third and fourth fields of the fac info and used here only to hide radio
	 * buttons; both stay false until that download succeeds.
	 */
	boolean pGoogle, pMycard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mContext = this;

		// Resources are looked up by name at run time through getIdentifier, so the layout, ids
		// and strings come from whatever package hosts this code.
		_gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		_facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		_facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));
		_apkType = getString(getResources().getIdentifier("E758_APKType", "string", getPackageName()));
		// getExtras() is dereferenced directly, so the launching intent must carry an extras
		// bundle; a missing facExtra key yields an empty string.
		_facExtra = this.getIntent().getExtras().getString("facExtra", "");

		// Window features must be requested before setContentView, which is why this comes ahead
		// of the layout inflation below.
		mActivity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		getRotation(mContext);

		// Shrinks the window to its content and dims the activity behind it by half, so the screen
		// appears as a dialog over the caller.
		WindowManager.LayoutParams wmlp = mActivity.getWindow().getAttributes();
		wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmlp.alpha = 1.0f;
		wmlp.dimAmount = 0.5f;
		mActivity.getWindow().setAttributes(wmlp);
		mActivity.setContentView(getResources().getIdentifier("com_torretix_sdk_activity_purchase", "layout",
				getPackageName()));
		// Tapping outside the window does not dismiss it; the user must choose a method or leave
		// the screen.
		setFinishOnTouchOutside(false);

		mFacName = (TextView) findViewById(getResources().getIdentifier("member_purchase_facName", "id",
				getPackageName()));
		mFacAnn = (TextView) findViewById(getResources().getIdentifier("member_purchase_fac_ann", "id",
				getPackageName()));

		mNextBtn = (Button) findViewById(getResources().getIdentifier("member_purchase_next", "id", getPackageName()));
		mMicro = (RadioButton) findViewById(getResources().getIdentifier("member_purchase_micropayment", "id",
				getPackageName()));
		mIngame = (RadioButton) findViewById(getResources().getIdentifier("member_purchase_ingame", "id",
				getPackageName()));
		mGoogle = (RadioButton) findViewById(getResources().getIdentifier("member_purchase_google", "id",
				getPackageName()));
		mMol = (RadioButton) findViewById(getResources().getIdentifier("member_purchase_mol", "id", getPackageName()));
		mTW = (RadioButton) findViewById(getResources().getIdentifier("member_purchase_tw", "id", getPackageName()));
		mHK = (RadioButton) findViewById(getResources().getIdentifier("member_purchase_hk", "id", getPackageName()));

		new GetFacInfoTask().execute();

		mNextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Validation runs in two stages: first a method must be chosen, then micropayment
				// and in-game also need the TW or HK region. For example, in-game with no region
				// puts the error on mTW and starts nothing, while Google or MOL alone skips the
				// region check.
				if (!mMicro.isChecked() && !mIngame.isChecked() && !mGoogle.isChecked() && !mMol.isChecked()) {
					mMicro.setError(getString(getResources().getIdentifier("error_field_required", "string",
							getPackageName())));
				} else if ((mMicro.isChecked() || mIngame.isChecked()) && !mTW.isChecked() && !mHK.isChecked()) {
					mTW.setError(getString(getResources().getIdentifier("error_field_required", "string",
							getPackageName())));
				} else {
					// In-game stays on this screen while the task runs; TW uses InGameTask, and
					// otherwise, HK being the only other accepted region, InGameHKTask.
					if (mIngame.isChecked()) {
						if (mTW.isChecked()) {
							new InGameTask().execute();
						} else {
							new InGameHKTask().execute();
						}
					}
					if (mGoogle.isChecked()) {
						Intent billinginfo = new Intent(mContext, MemberGoogleActivity.class);
						// FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the
						// new activity, so its result reaches the original caller once this one
						// finishes.
						billinginfo.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						Bundle mBundle = new Bundle();
						mBundle.putString("facExtra", _facExtra);
						billinginfo.putExtras(mBundle);
						startActivity(billinginfo);
						mActivity.finish();
					}
					if (mMicro.isChecked()) {
						int mTradeType;

						// TW selects trade type 1 and HK selects 2, delivered to
						// MemberBillingActivity under the tradeType key.
						if (mTW.isChecked()) {
							mTradeType = 1;
						} else {
							mTradeType = 2;
						}

						Intent billinginfo = new Intent(mContext, MemberBillingActivity.class);
						billinginfo.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						Bundle mBundle = new Bundle();
						mBundle.putString("facExtra", _facExtra);
						mBundle.putInt("tradeType", mTradeType);
						billinginfo.putExtras(mBundle);
						startActivity(billinginfo);
						mActivity.finish();
					}
					if (mMol.isChecked()) {
						Intent billinginfo = new Intent(mContext, MemberMolActivity.class);
						billinginfo.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						Bundle mBundle = new Bundle();
						mBundle.putString("facExtra", _facExtra);
						billinginfo.putExtras(mBundle);
						startActivity(billinginfo);
						mActivity.finish();
					}
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.screenTracker(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, including right after a payment screen is launched or while an
		// in-game task is still running; it records code -81 with a cancelled result and finishes,
		// which is why the tasks check isFinishing before touching the UI.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("ReturnMsgNo", -81);
		returnIntent.putExtra("ReturnMsg", "system error");
		setResult(RESULT_CANCELED, returnIntent);
		mActivity.finish();
	}

	/**
	 * Maps the default display's rotation to a name: 0 and 180 degrees give portrait, 90 and any
	 * other value give landscape.
	 */
	private String getRotation(Context context) {
		final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getOrientation();
		switch (rotation) {
		case Surface.ROTATION_0:
			return "portrait";
		case Surface.ROTATION_90:
			return "landscape";
		case Surface.ROTATION_180:
			return "portrait";
		default:
			return "landscape";
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so Google Analytics can track the period this
		// screen is visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * async to get payment info.
	 */

	private class GetFacInfoTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			String json = "";
			try {
				// The info file name is the game id and APK type joined by an underscore with a
				// .txt suffix, appended to Settings.FAC_INFO_URL.
				String get_fac_url = Settings.FAC_INFO_URL + _gameId + "_" + _apkType + ".txt";
				json = Util.getJson(get_fac_url);
			} catch (IOException e) {
			} catch (Exception e) {
			}
			// Any exception leaves json empty, which onPostExecute treats as an incomplete
			// download.
			return json;
		}

		@Override
		protected void onPostExecute(final String json) {
			// Expected fields are name, announcement, Google flag and MyCard flag, and a flag
			// counts only when it is exactly "1". For "Name,Notice,1,0" the header shows Name and
			// Notice, the Google option stays, and in-game, micropayment and MOL are hidden.
			String[] facinfo = json.split(",");
			// Failed or incomplete download: leave the views as they are
			if (facinfo.length < 4)
				return;
			mFacName.setText(facinfo[0]);
			mFacAnn.setText(facinfo[1]);
			pGoogle = facinfo[2].equals("1");
			pMycard = facinfo[3].equals("1");
			if (!pGoogle)
				mGoogle.setVisibility(View.GONE);
			if (!pMycard) {
				mIngame.setVisibility(View.GONE);
				mMicro.setVisibility(View.GONE);
				mMol.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Requests an in-game authorization for the HK region; it matches InGameTask except for the
	 * base URL Settings.GET_INGAME_URL_HK.
	 */
	private class InGameHKTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog loading_Dialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate progress dialog shown while the request runs; onPostExecute dismisses
			// it.
			loading_Dialog = ProgressDialog.show(
					mActivity,
					getResources().getString(
							getResources().getIdentifier("com_torretix_sdk_loading_t", "string", getPackageName())),
					getResources().getString(
							getResources().getIdentifier("com_torretix_sdk_loading", "string", getPackageName())), true);
		}

		@Override
		protected String doInBackground(Void... params) {
			String userId = Util.getUserId(mContext);
			String timestamp = Util.timestamp();
			String userIp = Util.getIPAddress(true);
			String hash = "";

			try {
				// The signed string concatenates CoFacId, userId, gameId, facExtra, timestamp and
				// CoFacKey in that order, and the same userId, gameId, facExtra and timestamp go
				// into the query, so changes here must be matched in the URL below. If hashing
				// throws, the request is still sent with an empty hash.
				String tohash = Settings.CoFacId + userId + _gameId + _facExtra + timestamp + Settings.CoFacKey;
				hash = Util.sha256(tohash);
			} catch (NoSuchAlgorithmException e) {
			} catch (UnsupportedEncodingException e) {
			}

			String json = "";
			try {
				String get_ingame_url = Settings.GET_INGAME_URL_HK + "?facId=" + Settings.CoFacId + "&userId=" + userId
						+ "&gameId=" + _gameId + "&facExtra=" + _facExtra + "&userIp=" + userIp + "&timestamp="
						+ timestamp + "&hash=" + hash;

				json = Util.getJson(get_ingame_url);
			} catch (IOException e) {
			} catch (Exception e) {
			}
			return json;
		}

		@Override
		protected void onPostExecute(final String json) {
			if (mActivity.isFinishing()) return; // onPause has already finished this screen
			if (loading_Dialog.isShowing()) {
				loading_Dialog.dismiss();
			}
			// An empty body means the request failed or threw in doInBackground.
			if (json.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(
						getResources().getString(
								getResources().getIdentifier("action_ingame_not_available", "string", getPackageName())))
						.setCancelable(true).setTitle("Error").show();
			} else {

				try {

					JSONObject jObject = new JSONObject(json);

					// Only ReturnMsgNo 1 opens the payment page; any other code, as well as a
					// missing key or malformed body raising JSONException, shows the same
					// not-available alert.
					if (jObject.getInt("ReturnMsgNo") == 1) {
						String authCode = jObject.getString("authCode");
						String hash = jObject.getString("hash");
						String facId = jObject.getString("facId");
						String facMemId = jObject.getString("facMemId");

						// The payment URL is rebuilt from the response's url plus its authCode,
						// facId, facMemId and hash, then handed to WebViewActivity under the
						// 1758sdk_url extra.
						String string_url = jObject.getString("url") + "?authCode=" + authCode + "&facId=" + facId
								+ "&facMemId=" + facMemId + "&hash=" + hash;

						Intent myIntent = new Intent(mContext, WebViewActivity.class);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						myIntent.putExtra("1758sdk_url", string_url);
						mActivity.startActivity(myIntent);
						mActivity.finish();

					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setMessage(
								getResources()
										.getString(
												getResources().getIdentifier("action_ingame_not_available", "string",
														getPackageName()))).setCancelable(true).setTitle("Error").show();
					}
				} catch (JSONException e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(
							getResources().getString(
									getResources().getIdentifier("action_ingame_not_available", "string",
											getPackageName()))).setCancelable(true).setTitle("Error").show();
				}
			}

		}

	}

	/**
	 * Same flow as InGameHKTask but against Settings.GET_INGAME_URL, used when the TW region is
	 * chosen.
	 */
	private class InGameTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog loading_Dialog;

		@Override
		protected void onPreExecute() {
			loading_Dialog = ProgressDialog.show(
					mActivity,
					getResources().getString(
							getResources().getIdentifier("com_torretix_sdk_loading_t", "string", getPackageName())),
					getResources().getString(
							getResources().getIdentifier("com_torretix_sdk_loading", "string", getPackageName())), true);
		}

		@Override
		protected String doInBackground(Void... params) {
			String userId = Util.getUserId(mContext);
			String timestamp = Util.timestamp();
			String userIp = Util.getIPAddress(true);
			String hash = "";

			try {
				// Signed in the same field order as the HK request, so both servers receive
				// identically built hashes.
				String tohash = Settings.CoFacId + userId + _gameId + _facExtra + timestamp + Settings.CoFacKey;
				hash = Util.sha256(tohash);
			} catch (NoSuchAlgorithmException e) {
			} catch (UnsupportedEncodingException e) {
			}

			String json = "";
			try {
				String get_ingame_url = Settings.GET_INGAME_URL + "?facId=" + Settings.CoFacId + "&userId=" + userId
						+ "&gameId=" + _gameId + "&facExtra=" + _facExtra + "&userIp=" + userIp + "&timestamp="
						+ timestamp + "&hash=" + hash;

				json = Util.getJson(get_ingame_url);
			} catch (IOException e) {
			} catch (Exception e) {
			}
			return json;
		}

		@Override
		protected void onPostExecute(final String json) {
			if (mActivity.isFinishing()) return; // onPause has already finished this screen
			if (loading_Dialog.isShowing()) {
				loading_Dialog.dismiss();
			}
			if (json.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(
						getResources().getString(
								getResources().getIdentifier("action_ingame_not_available", "string", getPackageName())))
						.setCancelable(true).setTitle("Error").show();
			} else {

				try {

					JSONObject jObject = new JSONObject(json);

					// Success requires ReturnMsgNo 1; other codes and JSON errors fall through to
					// the alert.
					if (jObject.getInt("ReturnMsgNo") == 1) {
						String authCode = jObject.getString("authCode");
						String hash = jObject.getString("hash");
						String facId = jObject.getString("facId");
						String facMemId = jObject.getString("facMemId");

						String string_url = jObject.getString("url") + "?authCode=" + authCode + "&facId=" + facId
								+ "&facMemId=" + facMemId + "&hash=" + hash;

						Intent myIntent = new Intent(mContext, WebViewActivity.class);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						myIntent.putExtra("1758sdk_url", string_url);
						mActivity.startActivity(myIntent);
						// The web view inherits this activity's result target through the forward
						// flag, and this screen then closes.
						mActivity.finish();

					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setMessage(
								getResources()
										.getString(
												getResources().getIdentifier("action_ingame_not_available", "string",
														getPackageName()))).setCancelable(true).setTitle("Error").show();
					}
				} catch (JSONException e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(
							getResources().getString(
									getResources().getIdentifier("action_ingame_not_available", "string",
											getPackageName()))).setCancelable(true).setTitle("Error").show();
				}
			}

		}

	}
}
