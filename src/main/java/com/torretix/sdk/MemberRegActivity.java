/*
 * Shows a dialog-sized sign-up form that checks account, password, confirmation, email and two
 * consent boxes, then registers the member on a background task and returns the issued otp, aid
 * and uid to the caller as the activity result. A second button asks the server for a generated
 * account and password, fills them into the form and saves a PNG screenshot of the window. Both
 * AsyncTasks write into this activity's fields. On success the sign-up task stores a comma-joined
 * user_info record with a hash, which PurchaseActivity checks. Leaving the screen for anything
 * other than the terms or privacy page cancels it with code -81.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.torretix.sdk.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MemberRegActivity extends Activity {
	/**
	 * Non-null while a sign-up request is running. attemptSignup returns early in that case, and
	 * SignupTask clears it in onPostExecute or onCancelled, so a second tap cannot start a
	 * parallel request.
	 */
	SignupTask mSignupTask = null;
	EditText mMemberAccount;
	EditText mMemberpassword;
	EditText mMemberpasswordConfirm;
	EditText mMemberEmail;

	/**
	 * Snapshot of the form text taken in attemptSignup. SignupTask.doInBackground reads these
	 * strings rather than the EditTexts, so it never touches views off the UI thread.
	 */
	String mAccount;
	String mPassword;
	String mPasswordConfirm;
	String mEmailAddress;
	/**
	 * Filled by SignupTask.doInBackground from a successful reply, then read in onPostExecute to
	 * build the stored user_info record and the result extras.
	 */
	String _userOtp;
	int _uid;
	String _aid;
	String _gameId;
	String _facId;
	String _facKey;
	Activity mActivity;
	Context mContext;
	CheckBox mRegAgree;
	CheckBox mPrivacyAgree;
	/**
	 * Set just before the terms or privacy page is opened, so that the onPause this launch causes
	 * does not cancel the registration screen.
	 */
	boolean mPageOpened;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		mContext = this;

		// Resources are looked up by name at runtime, so the host app must define these strings.
		// The three values feed every request hash computed below.
		_gameId = 		getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));
		_facId = 		getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
		_facKey = 		getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));

		mActivity.requestWindowFeature(Window.FEATURE_ACTION_BAR);

		// FLAG_DIM_BEHIND with dimAmount 0.5, together with the WRAP_CONTENT size below, makes the
		// activity float like a dialog over a half-darkened caller.
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		getRotation(mContext);

		WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();

		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.alpha = 1.0f;
		params.dimAmount = 0.5f;

		mActivity.getWindow().setAttributes(params);

		setContentView(getResources().getIdentifier("com_torretix_sdk_activity_reg", "layout", getPackageName()));
		// A tap outside the window does not close it. The screen ends only through a sign-up
		// result or the onPause cancellation.
		setFinishOnTouchOutside(false);

		// Set up the sign-up form.
		mMemberAccount = (EditText) findViewById(getResources().getIdentifier("member_reg_Account", "id", getPackageName()));
		mMemberpassword = (EditText) findViewById(getResources().getIdentifier("member_reg_Password", "id", getPackageName()));
		mMemberpasswordConfirm = (EditText) findViewById(getResources().getIdentifier("member_reg_PasswordConfirm", "id", getPackageName()));
		mMemberEmail = (EditText) findViewById(getResources().getIdentifier("member_reg_email", "id", getPackageName()));
		mRegAgree = (CheckBox) findViewById(getResources().getIdentifier("member_reg_agree", "id", getPackageName()));
		mPrivacyAgree = (CheckBox) findViewById(getResources().getIdentifier("member_reg_privacy", "id", getPackageName()));
		
		Button fastreg_btn = (Button) findViewById(getResources().getIdentifier("member_reg_fast_reg", "id", getPackageName()));
		Button signup_btn = (Button) findViewById(getResources().getIdentifier("member_signup_btn", "id", getPackageName()));
		Button agreement_btn = (Button) findViewById(getResources().getIdentifier("member_reg_agreement_btn", "id", getPackageName()));
		Button privacy_btn = (Button) findViewById(getResources().getIdentifier("member_reg_privacy_btn", "id", getPackageName()));

		agreement_btn.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, WebViewActivity.class); 
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("showClose", true);
				i.putExtra("1758sdk_url", getResources().getString(getResources().getIdentifier("E758_PolicyUrl", "string", getPackageName())));
				// This must be set before startActivity, because launching the page pauses this
				// activity at once and onPause reads the flag.
				mPageOpened = true;
				startActivity(i); 
			}
		});

		privacy_btn.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, WebViewActivity.class); 
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("showClose", true);
				i.putExtra("1758sdk_url", getResources().getString(getResources().getIdentifier("E758_PrivacyUrl", "string", getPackageName())));
				mPageOpened = true;
				startActivity(i); 
			}
		});
		fastreg_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap issues its own request. The form shows whichever reply is processed
				// last.
				new FastRegTask().execute((Void) null);
			}
		});
		signup_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptSignup();
			}
		});
	}

	@Override
	protected void onResume() {
		super .onResume();
	}

	@Override
	public void onPause() {
		// Any pause other than the one for the self-opened page ends registration: the caller gets
		// RESULT_CANCELED with ReturnMsgNo -81. For example, pressing Home finishes the form, so
		// the user comes back to the caller.
		super.onPause();
		// 條款/隱私權頁面是此畫面自己開的，關閉後回到此畫面
		if (mPageOpened) {
			// Clearing the flag consumes it, so only one pause is skipped. A later pause after
			// returning from the page cancels the screen as usual.
			mPageOpened = false;
			return;
		}
		// 返回值
		Intent returnIntent = new Intent();
		returnIntent.putExtra("ReturnMsgNo", -81);
		returnIntent.putExtra("ReturnMsg", "system error");
		setResult(RESULT_CANCELED, returnIntent);
		mActivity.finish();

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

	/**
	 * Maps display rotation to a label. ROTATION_0 and ROTATION_180 give "portrait"; ROTATION_90
	 * and any other value, such as ROTATION_270, give "landscape".
	 */
	private String getRotation(Context context) {
		final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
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

	/**
	 * Captures the whole window through the root view's drawing cache. The cache stays enabled
	 * afterwards.
	 */
	private Bitmap takeScreenshot() {
		View rootView = findViewById(android.R.id.content).getRootView();
		rootView.setDrawingCacheEnabled(true);
		return rootView.getDrawingCache();
	}

	/**
	 * Writes the bitmap as a PNG at quality 100 into the app's external Pictures directory. The
	 * file is named by local time as yyyyMMdd_HHmmss, so a capture at 09:30:05 ends in
	 * _093005.png. Returns the path, or null when opening or writing the file throws.
	 */
	String saveBitmap(Bitmap bitmap) {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File imagePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + timeStamp + ".png");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(imagePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e("GREC", e.getMessage(), e);
			return null;
		} catch (IOException e) {
			Log.e("GREC", e.getMessage(), e);
			return null;
		}
		// The media-scanner broadcast asks the system to index the new file so it shows up among
		// the device's images.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(imagePath);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
		// The path is rebuilt exactly as imagePath was. FastRegTask inserts it into its toast.
		return getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + timeStamp + ".png";
	}

	/**
	 * Runs every check rather than stopping at the first, so all invalid fields show errors at
	 * once. Focus goes to the last failing field in form order. For example, an empty account plus
	 * an unchecked privacy box marks both, and focus lands on the privacy box.
	 */
	private void attemptSignup() {
		if (mSignupTask != null) {
			return;
		}
		// Reset errors.
		mMemberAccount.setError(null);
		mMemberpassword.setError(null);
		mMemberpasswordConfirm.setError(null);
		mMemberEmail.setError(null);

		// Store values at the time of the sign-up attempt.
		mAccount = mMemberAccount.getText().toString();
		mPassword = mMemberpassword.getText().toString();
		mPasswordConfirm = mMemberpasswordConfirm.getText().toString();
		mEmailAddress = mMemberEmail.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid  Account, if the user entered one.
		if (TextUtils.isEmpty(mAccount)) {
			mMemberAccount.setError(getString(getResources().getIdentifier("error_field_required", "string", getPackageName())));
			focusView = mMemberAccount;
			cancel = true;
		} else if (mAccount.length() < 6) {
			mMemberAccount.setError(getString(getResources().getIdentifier("error_invalid_length_6", "string", getPackageName())));
			focusView = mMemberAccount;
			cancel = true;
		}

		// Check for a valid Password, if the user entered one.
		if (TextUtils.isEmpty(mPassword)) {
			mMemberpassword.setError(getString(getResources().getIdentifier("error_field_required", "string", getPackageName())));
			focusView = mMemberpassword;
			cancel = true;
		}else if (mPassword.length() < 6) {
			mMemberpassword.setError(getString(getResources().getIdentifier("error_invalid_length_6", "string", getPackageName())));
			focusView = mMemberpassword;
			cancel = true;
		}

		// Check for a valid Password Confirm, if the user entered one.
		if (TextUtils.isEmpty(mPasswordConfirm)) {
			mMemberpasswordConfirm.setError(getString(getResources().getIdentifier("error_field_required", "string", getPackageName())));
			focusView = mMemberpasswordConfirm;
			cancel = true;
		} else if (!mPasswordConfirm.equals(mPassword)) {
			mMemberpasswordConfirm.setError(getString(getResources().getIdentifier("error_invalid_confirm", "string", getPackageName())));
			focusView = mMemberpasswordConfirm;
			cancel = true;
		}

		// Check for a valid Email address.
		if (TextUtils.isEmpty(mEmailAddress)) {
			mMemberEmail.setError(getString(getResources().getIdentifier("error_field_required", "string", getPackageName())));
			focusView = mMemberEmail;
			cancel = true;
		} else if (!mEmailAddress.contains("@")) {
			mMemberEmail.setError(getString(getResources().getIdentifier("error_invalid_email", "string", getPackageName())));
			focusView = mMemberEmail;
			cancel = true;
		} 

		//檢查使用者是否有同意並勾選會員規章
		if (!mRegAgree.isChecked()){
			mRegAgree.setError(getString(getResources().getIdentifier("error_field_required", "string", getPackageName())));
			focusView = mRegAgree;
			cancel = true;
		}
		
		//檢查使用者是否有同意並勾選隱私權政策
		if (!mPrivacyAgree.isChecked()){
			mPrivacyAgree.setError(getString(getResources().getIdentifier("error_field_required", "string", getPackageName())));
			focusView = mPrivacyAgree;
			cancel = true;
		}
		
		// focusView is non-null whenever cancel is true, because every branch that sets cancel
		// also sets focusView.
		if (cancel) {
			// There was an error; don't attempt sign-up and focus the last form field with an error.
			focusView.requestFocus();
		} else {
			// Kick off a background task to sign up the user.
			mSignupTask = new SignupTask();
			mSignupTask.execute((Void) null);

		}
	}

	/**
	 * Carries a task result from doInBackground to onPostExecute. ReturnMsgNo 1 means success, -1
	 * a server rejection, -3 an IOException and -4 any other exception. It stays 0 when
	 * FastRegTask returns early on a hash failure.
	 */
	private class ReturnClass {
		public String ReturnAccount;
		public String ReturnPwd;
		public String ReturnMsg;
		public int ReturnMsgNo;
	}

	private class SignupTask extends AsyncTask<Void, Void, ReturnClass> {
		private ProgressDialog loading_Dialog;
		@Override
		protected void onPreExecute() {
			// An indeterminate progress dialog is shown on the UI thread before the request. It is
			// closed in onPostExecute or onCancelled.
			loading_Dialog = ProgressDialog.show(mActivity, getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t", "string", getPackageName())), getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading", "string", getPackageName())), true);
		}

		@Override
		protected ReturnClass doInBackground(Void... params) {
			ReturnClass r = new ReturnClass();

			String _timestamp = Util.timestamp();
			String _userIp = Util.getIPAddress(true);
			String h = "";
			try {
				// SHA-256 input is the concatenation of facId, account, password, email, IP,
				// timestamp, the literal "1758sdk" and facKey, in that order. Every value except
				// facKey is also sent as a query parameter. If hashing throws, h stays "" and the
				// request still goes out.
				h = Util.sha256(_facId + mAccount + mPassword + mEmailAddress + _userIp + _timestamp + "1758sdk" + _facKey);
			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
			}
			try {
				// Each parameter is URL-encoded as UTF-8, so an '&' or '+' in the password does
				// not split or alter the query.
				String retSrc = Util.getJson(Settings.JOIN_1758_URL + "?facId="+URLEncoder.encode(_facId, "UTF-8")+"&accountId="+URLEncoder.encode(mAccount, "UTF-8")+"&accountPwd="+URLEncoder.encode(mPassword, "UTF-8")+"&accountEmail="+URLEncoder.encode(mEmailAddress, "UTF-8")+"&userIp="+URLEncoder.encode(_userIp, "UTF-8")+"&timestamp="+URLEncoder.encode(_timestamp, "UTF-8")+"&extraData=1758sdk&hash="+URLEncoder.encode(h, "UTF-8"));
				JSONObject json = new JSONObject(retSrc);
				int ReturnMsgNo = json.getInt("ReturnMsgNo");
				// Any code other than 1 is collapsed to -1, keeping the server's message. The otp,
				// aid and uid fields are written only on success. A missing key throws
				// JSONException, which yields -4.
				if (ReturnMsgNo != 1) {
					r.ReturnMsgNo = -1;
					r.ReturnMsg = json.getString("ReturnMsg");
				} else {
					r.ReturnMsgNo = 1;
					_userOtp = json.getString("otp");
					_aid = json.getString("aid");
					_uid = json.getInt("uid");

				}
			} catch (IOException e) {

				r.ReturnMsgNo = -3;
				r.ReturnMsg = "IOException";
			} catch (Exception e) {
				r.ReturnMsgNo = -4;
				r.ReturnMsg = "Exception";
			}
			return r;
		}

		@Override
		protected void onPostExecute(final ReturnClass result) {
			// The guard is cleared first, so the user can retry sign-up after any failure.
			mSignupTask = null;
			// onPause 已結束此畫面時，不再碰它的視窗
			if (loading_Dialog.isShowing() && !mActivity.isFinishing()) {
				loading_Dialog.dismiss();
			}

			if (result.ReturnMsgNo != 1) {
				if (mActivity.isFinishing()) return;
				new AlertDialog.Builder(mContext)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Error").setMessage(result.ReturnMsg)
				.setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getPackageName())), null).show();
			} else {
				String h = "";
				try {
					// Integrity hash over facId, gameId, otp, aid, uid and facKey.
					// PurchaseActivity recomputes the same concatenation from the stored fields,
					// so the order must match there.
					h = Util.sha256(_facId + _gameId + _userOtp + _aid + _uid + _facKey);
				} catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
				}
				// Stored as "otp,aid,uid,hash". PurchaseActivity splits this on commas, so a comma
				// inside any value would shift the fields.
				Util.setPString(mContext, "user_info", _userOtp + "," + _aid + "," + _uid + "," + h);
				//登入後重置google/facebook標籤
				Util.setPString(mContext, "isGoogleLogin", "");
				Util.setPString(mContext, "isFacebookLogin", "");
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnMsgNo", 1);
				returnIntent.putExtra("E758_otp", _userOtp);
				returnIntent.putExtra("E758_uid", String.valueOf(_uid));
				returnIntent.putExtra("E758_aid", _aid);
				// The result is set before finish so the caller receives RESULT_OK with the otp,
				// uid and aid extras.
				MemberRegActivity.this.setResult(RESULT_OK, returnIntent);
				mActivity.finish();
			}
		}

		@Override
		protected void onCancelled() {
			// Clears the guard and closes the dialog so a later attemptSignup can start.
			mSignupTask = null;
			if (loading_Dialog.isShowing()) {
				loading_Dialog.dismiss();
			}
		}
	}

	private class FastRegTask extends AsyncTask<Void, Void, ReturnClass> {
		private ProgressDialog loading_Dialog;
		@Override
		protected void onPreExecute() {
			loading_Dialog = ProgressDialog.show(mActivity, getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t", "string", getPackageName())), getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading", "string", getPackageName())), true);
		}

		@Override
		protected ReturnClass doInBackground(Void... params) {
			ReturnClass r = new ReturnClass();

			long t = System.currentTimeMillis();//in milliseconds
			// The timestamp is in whole Unix seconds: 1700000000123 ms becomes "1700000000". The
			// hash covers facId, this value and facKey.
			String unixTime = Long.toString(TimeUnit.MILLISECONDS.toSeconds(t));
			String h = "";
			try {
				h = Util.sha256(_facId+unixTime+_facKey);
			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
				// On a hash failure r is returned untouched, with ReturnMsgNo 0. onPostExecute
				// treats this as a failure and shows the system_error toast.
				return r;
			}
			try {
				String url = Settings.GET_1758_ACCOUNT_URL+ "?facId="+_facId + "&timestamp="+unixTime+"&hash="+h;
				String retSrc = Util.getJson(url);
				JSONObject json = new JSONObject(retSrc);
				int ReturnMsgNo = json.getInt("ReturnMsgNo");
				if (ReturnMsgNo != 1) {
					r.ReturnMsgNo = -1;
				} else {
					r.ReturnMsgNo = 1;
					// The generated account and password come back in plain text so they can be
					// written into the form.
					r.ReturnAccount = json.getString("accountId");
					r.ReturnPwd = json.getString("accountPwd");
				}
			} catch (IOException e) {

				r.ReturnMsgNo = -3;

			} catch (Exception e) {
				r.ReturnMsgNo = -4;

			}
			return r;
		}

		@Override
		protected void onPostExecute(final ReturnClass result) {
			if (mActivity.isFinishing()) return; // onPause 已結束此畫面
			if (loading_Dialog.isShowing()) {
				loading_Dialog.dismiss();
			}

			if (result.ReturnMsgNo == 1) {
				mMemberAccount.setText(result.ReturnAccount);
				mMemberpassword.setText(result.ReturnPwd);
				// The confirmation field is filled too, so a later sign-up attempt passes the
				// match check. The email and both consent boxes still need user input.
				mMemberpasswordConfirm.setText(result.ReturnPwd);
				Bitmap bitmap = takeScreenshot();
				String r = saveBitmap(bitmap);
				// A null path selects the system_error string. Otherwise the screenshot-path
				// template is used, and its literal "filepath" is replaced with the saved file's
				// path.
				String msg = getResources().getString(getResources().getIdentifier(r == null ? "system_error" : "com_torretix_sdk_action_reg_screenshot_path", "string", getPackageName()));
				msg = msg.replace("filepath", String.valueOf(r));
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, getResources().getString(getResources().getIdentifier("system_error", "string", getPackageName())), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			if (loading_Dialog.isShowing()) {
				loading_Dialog.dismiss();
			}

		}
	}

}
