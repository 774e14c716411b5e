/*
 * Shows a dialog-styled login form and signs the user in by one of three routes: the typed account
 * and password, a Facebook login, or a Google connection. Each route ends in an AsyncTask that
 * calls Settings.MEMBER_LOGIN_URL, parses the JSON reply and, when ReturnMsgNo is 1, copies otp,
 * aid and uid into fields the activity shares across its tasks. The task's UI half then hashes
 * those values with the factory id and key, stores a comma-joined "user_info" string, sets an OK
 * result carrying the same values and finishes. Facebook results reach the CallbackManager through
 * onActivityResult, and Google results arrive through the ConnectionCallbacks, which may loop
 * through a resolution started under RC_SIGN_IN. FastRegTask and SignupTask chain a server-issued
 * account into a registration call, then offer to save a screenshot of the form showing the new
 * credentials.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.torretix.sdk.utils.MemberCenterService;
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

import org.json.JSONObject;

/**
 * Implements the Google connection callbacks so that the GoogleApiClient built in onCreate reports
 * back to this activity.
 */
public class MemberLoginActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Read from string resources in onCreate and used in every hash and request below.
     */
    String _gameId;
    String _facId;
    String _facKey;
    /**
     * _uid, _userOtp and _aid are written by whichever task's doInBackground succeeds and are read
     * by that task's onPostExecute. The password, OAuth and signup tasks all share these fields.
     */
    int _uid;
    String _userOtp;
    String _aid;
    /**
     * Snapshot of the form taken in attemptLogin, read later by UserLoginTask on its background
     * thread.
     */
    String mAccount;
    String mPassword;

    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    UserLoginTask mLoginTask;

    // UI references.
    EditText mMemberAccount;
    /**
     * SignupTask also writes the new credentials into these fields so that the screenshot shows
     * them.
     */
    EditText mMemberPassword;
    /**
     * Hidden in onCreate, shown by each task's onPreExecute, and hidden again when the task
     * completes.
     */
    LinearLayout loadingView;
    /**
     * Must exist before any activity result arrives, because onActivityResult forwards every
     * result to it without a null check.
     */
    CallbackManager callbackManager;

    Context mContext;
    /**
     * Both point to this activity, so anonymous listeners and inner tasks can reach it where this
     * would mean the listener.
     */
    Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mActivity = this;
        mContext = this;

        //查找配置文件的game_id
        _gameId = getString(getResources().getIdentifier("E758_game_id", "string", getPackageName()));

        //查找配置文件的fac_id
        _facId = getString(getResources().getIdentifier("E758_fac_id", "string", getPackageName()));
        // Each resource is looked up by name at runtime. A missing name gives id 0, and getString
        // then throws Resources.NotFoundException.
        _facKey = getString(getResources().getIdentifier("E758_fac_key", "string", getPackageName()));

        //请求 action bar 特性
        mActivity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        //设置背景变暗
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //detect rotation
        getRotation(mContext);
        //自适应
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1.0f;      // 透明度
        lp.dimAmount = 0.5f;      // 黑暗度
        // The wrap_content size and the 0.5 dim make the activity float as a box over the caller.
        // The window feature requested above must come before setContentView below.
        mActivity.getWindow().setAttributes(lp);

        // Set up the login form.
        setContentView(getResources().getIdentifier("com_torretix_sdk_activity_login", "layout", getPackageName()));
        //设置不能取消
        this.setFinishOnTouchOutside(false);

        // Views are found by resource name, so these ids must exist in the host app's layout.
        mMemberAccount = (EditText) findViewById(getResources().getIdentifier("com_torretix_member_Account", "id", getPackageName()));

        mMemberPassword = (EditText) findViewById(getResources().getIdentifier("com_torretix_member_Pwd", "id", getPackageName()));

        loadingView = (LinearLayout) findViewById(getResources().getIdentifier("com_torretix_sdk_login_loading", "id", getPackageName()));
        loadingView.setVisibility(View.GONE);

        Button mMemberLoginRegSigninButton = (Button) findViewById(getResources().getIdentifier("member_login_btn", "id", getPackageName()));
        Button mMemberLoginRegSignupButton = (Button) findViewById(getResources().getIdentifier("member_reg_btn", "id", getPackageName()));

        // Switches to the registration screen and closes this one.
        mMemberLoginRegSignupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(mContext, MemberRegActivity.class);
                // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target on to
                // MemberRegActivity. Whatever that activity sets reaches the original caller, even
                // though this one finishes right after.
                i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(i);

                mActivity.finish();
            }
        });

        /******************************** 3rd Party Login **********************************/
        //Facebook Login
        FacebookSdk.sdkInitialize(mContext);
        // Every activity result is passed to this manager in onActivityResult, which is how the
        // Facebook login reaches the callback below.
        callbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = (LoginButton) findViewById(getResources().getIdentifier("com_torretix_sdk_fb_login_button", "id", getPackageName()));

        // The callback is registered on the LoginManager singleton, which the LoginButton found
        // above uses.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is saved under "fbToken" and also sent to the server. The argument
                // order provider, account id, token matches params[0..2] in UserLoginTaskForOAuth.
                String fbToken = loginResult.getAccessToken().getToken();
                String fbAccountId = loginResult.getAccessToken().getUserId();
                Util.setPString(mContext, "fbToken", fbToken);
                new UserLoginTaskForOAuth().execute("facebook", fbAccountId, fbToken);
            }

            @Override
            public void onCancel() {
                // Cancel and error show the same toast, and neither shows the loading view.
                Toast.makeText(mContext, getString(getResources().getIdentifier("com_torretix_sdk_fb_login_faild", "string", mActivity.getPackageName())), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(mContext, getString(getResources().getIdentifier("com_torretix_sdk_fb_login_faild", "string", mActivity.getPackageName())), Toast.LENGTH_LONG).show();
            }
        });

        //Google Login
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(new Scope("profile"))
                .addScope(new Scope("email"))
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();

        SignInButton mSignInButton = (SignInButton) findViewById(getResources().getIdentifier("com_torretix_sdk_google_login_button", "id", getPackageName()));
        // Connecting may end in onConnected, or in onConnectionFailed, which can start a
        // resolution screen answered in onActivityResult.
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the loading view while connecting
                loadingView.setVisibility(View.VISIBLE);
                mGoogleApiClient.connect();
            }
        });

        // Replaces the Google button's built-in label with a string from the host app's resources.
        setGooglePlusButtonText(mSignInButton, getString(getResources().getIdentifier("com_torretix_sdk_action_sign_in_google", "string", mActivity.getPackageName())));

        /******************************** 3rd Party Login End **********************************/

        mMemberLoginRegSigninButton.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               // Only the typed-credential path goes through the
                                                               // attemptLogin guard.
                                                               attemptLogin();
                                                           }
                                                       }
        );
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
        // Analytics start and stop are paired with onStart and onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Forwarded before the RC_SIGN_IN check so that Facebook's result is handled whatever
        // request code it uses.
        callbackManager.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == RC_SIGN_IN) {
            // A resolved problem, such as a chosen account or granted consent, calls for a new
            // connect, which leads back to onConnected or onConnectionFailed.
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                // Hide the indicator
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /* Google Login fns */
    GoogleApiClient mGoogleApiClient;

    @Override
    public void onConnected(Bundle bundle) {
        // If no current person is available, no login task starts, and the loading view shown by
        // the sign-in click stays visible.
        if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            String googleAccountId = currentPerson.getId();
            // The empty third argument leaves fbUserToken blank in the request. The Google account
            // id alone identifies the user to the server.
            new UserLoginTaskForOAuth().execute("google", googleAccountId, "");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Request code that ties the resolution started in onConnectionFailed to the check in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 7000;
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                // Starts Google's resolution UI. Its outcome comes back through onActivityResult
                // with RC_SIGN_IN.
                connectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, connecting again may call back here.
                mGoogleApiClient.connect();
            }
        } else {
            // Nothing can resolve it: hide the indicator, as for a failed resolution
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // mLoginTask is non-null while a password login is running and is cleared in onPostExecute
        // or onCancelled. Repeated taps during a request are ignored.
        if (mLoginTask != null) {
            return;
        }

        // Reset errors.
        mMemberAccount.setError(null);
        mMemberPassword.setError(null);

        // Store values at the time of the login attempt.
        mAccount = mMemberAccount.getText().toString();
        // These values are read by UserLoginTask off the UI thread. Later edits to the form do not
        // affect the running request.
        mPassword = mMemberPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;


        // Check that an account was entered.
        if (TextUtils.isEmpty(mAccount)) {
            mMemberAccount.setError(getString(getResources().getIdentifier("error_field_required", "string", getPackageName())));
            focusView = mMemberAccount;
            cancel = true;
        }

        // Check that a password was entered.
        if (TextUtils.isEmpty(mPassword)) {
            mMemberPassword.setError(getString(getResources().getIdentifier("error_field_required", "string", getPackageName())));
            focusView = mMemberPassword;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user login attempt.
            mLoginTask = new UserLoginTask();
            // The (Void) null cast passes a single null element to the varargs execute.
            mLoginTask.execute((Void) null);
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The timestamp and IP are taken once and used both in the hash and in the URL, so the
            // two always agree.
            String _timestamp = Util.timestamp();
            String _userIp = Util.getIPAddress(true);

            String h = "";
            try {
                h = Util.sha256(_facId + "1758" + mAccount + mPassword + _userIp+ _timestamp + _facKey);
            } catch (NoSuchAlgorithmException e1) {
            } catch (UnsupportedEncodingException e) {
            }

            try {

                // Making HTTP request
                String url = Settings.MEMBER_LOGIN_URL +
                        "?facId=" + _facId +
                        "&provider=1758" +
                        "&accountId=" + URLEncoder.encode(mAccount, "UTF-8") +
                        "&accountPwd=" + URLEncoder.encode(mPassword, "UTF-8") +
                        "&userIp=" + _userIp +
                        "&timestamp=" + _timestamp +
                        "&extraData=" +
                        "&hash=" + h;

                // Util.getJson fetches the URL and returns the body that is parsed below. Only the
                // account and the password are URL-encoded.
                String retSrc = Util.getJson(url);

                // Create JSON Object
                JSONObject json = new JSONObject(retSrc);
                // A missing or non-integer ReturnMsgNo throws JSONException, which the generic
                // catch below turns into false.
                int ReturnMsgNo = json.getInt("ReturnMsgNo");

                if (ReturnMsgNo != 1) {
                    return false;
                }

                // Written here on the background thread and read in onPostExecute on the UI
                // thread, after AsyncTask has delivered the result.
                _userOtp = json.getString("otp");
                _aid = json.getString("aid");
                _uid = json.getInt("uid");

            } catch (IOException e) {
                // Network and parse failures both produce false, so onPostExecute shows one
                // generic failure dialog for all of them.
                return false;
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Clears the guard first, so another attempt is allowed whatever the outcome.
            mLoginTask = null;
            loadingView.setVisibility(View.GONE);

            if (!result) {
                new AlertDialog.Builder(mContext).setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_app_name", "string", getPackageName())))
                        .setMessage(getResources().getString(getResources().getIdentifier("com_torretix_sdk_loginfaild", "string", getPackageName())))
                        .setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getPackageName())), null).show();

                // A failure of any kind is shown as an error on the account field, next to the
                // dialog.
                mMemberAccount.setError(getResources().getString(getResources().getIdentifier("error_incorrect_password", "string", getPackageName())));
                mMemberAccount.requestFocus();
            } else {
                String h = "";
                try {
                    // The session hash input is facId, gameId, otp, aid, the decimal uid and
                    // facKey. With otp "o", aid "a" and uid 42, the middle of the string reads
                    // "oa42".
                    h = Util.sha256(_facId + _gameId + _userOtp + _aid + _uid + _facKey);
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                }

                // Stored as "otp,aid,uid,hash", for example "o,a,42,<hash>". A reader splitting on
                // commas depends on otp and aid containing no commas.
                Util.setPString(mContext, "user_info",
                        _userOtp + "," +
                                _aid + "," +
                                _uid + "," +
                                h);

                // Clears both provider flags, so a later read sees this as a password login.
                Util.setPString(mContext, "isGoogleLogin", "");
                Util.setPString(mContext, "isFacebookLogin", "");

                Intent returnIntent = new Intent();
                returnIntent.putExtra("ReturnMsgNo", 1);
                returnIntent.putExtra("E758_otp", _userOtp);
                // uid travels as a String extra, although it is held as an int here.
                returnIntent.putExtra("E758_uid", String.valueOf(_uid));
                returnIntent.putExtra("E758_aid", _aid);

                // The result must be set before finish() for the caller to receive it.
                setResult(Activity.RESULT_OK, returnIntent);

                // The member-center service starts only when Settings.IsFloatMenuOpen is true at
                // this moment.
                if (Settings.IsFloatMenuOpen)
                    startService(new Intent(getApplication(), MemberCenterService.class));

                mActivity.finish();
            }
        }

        @Override
        protected void onCancelled() {
            mLoginTask = null;
        }
    }

    /**
     * Same flow as UserLoginTask, but for Facebook or Google. The provider name sent to the server
     * also decides which login flag is stored.
     */
    class UserLoginTaskForOAuth extends AsyncTask<String, Void, Boolean> {

        /**
         * Set in doInBackground and kept so that onPostExecute knows which provider flags to
         * write.
         */
        String provider = "";

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Boolean doInBackground(String... params) {
            String _timestamp = Util.timestamp();
            String _userIp = Util.getIPAddress(true);

            // Both callers pass exactly three strings: provider, account id and Facebook token,
            // which is empty for Google.
            provider = params[0];
            String accountId = params[1];
            String fbUserToken = params[2];

            String h = "";
            try {
                // The hash covers facId, provider, account id, IP, timestamp and facKey. It
                // includes neither a password nor the Facebook token.
                h = Util.sha256(_facId + provider + accountId + _userIp + _timestamp + _facKey);
            } catch (NoSuchAlgorithmException e1) {
            } catch (UnsupportedEncodingException e) {
            }

            try {

                // Making HTTP request
                String url = Settings.MEMBER_LOGIN_URL +
                        "?facId=" + _facId +
                        "&provider=" + provider +
                        "&accountId=" + accountId +
                        "&accountPwd=&userIp=" + _userIp +
                        "&timestamp=" + _timestamp +
                        "&extraData=" +
                        "&fbUserToken=" + fbUserToken +
                        "&hash=" + h;

                // The reply is handled as in UserLoginTask: only ReturnMsgNo 1 counts as success,
                // and any exception gives false.
                String retSrc = Util.getJson(url);

                // Create JSON Object
                JSONObject json = new JSONObject(retSrc);
                int ReturnMsgNo = json.getInt("ReturnMsgNo");

                if (ReturnMsgNo != 1) {
                    return false;
                }

                _userOtp = json.getString("otp");
                _aid = json.getString("aid");
                _uid = json.getInt("uid");

            } catch (IOException e) {
                return false;
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Also clears the password-login guard, although this task is never stored in
            // mLoginTask.
            mLoginTask = null;
            loadingView.setVisibility(View.GONE);

            if (!result) {
                // Logs out of Facebook on every failure, whichever provider was used.
                LoginManager.getInstance().logOut();
                new AlertDialog.Builder(mContext).setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_app_name", "string", getPackageName())))
                        .setMessage(getResources().getString(getResources().getIdentifier("com_torretix_sdk_loginfaild", "string", getPackageName())))
                        .setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getPackageName())), null).show();
            } else {

                String h = "";
                try {
                    h = Util.sha256(_facId + _gameId + _userOtp + _aid + _uid + _facKey);
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                }

                Util.setPString(mContext, "user_info",
                        _userOtp + "," +
                                _aid + "," +
                                _uid + "," +
                                h);

                // Exactly one provider flag is set to "1" and the other is cleared, so readers can
                // tell which route logged in.
                if (provider.equals("google")) {
                    Util.setPString(mContext, "isGoogleLogin", "1");
                    Util.setPString(mContext, "isFacebookLogin", "");
                }

                if (provider.equals("facebook")) {
                    Util.setPString(mContext, "isFacebookLogin", "1");
                    Util.setPString(mContext, "isGoogleLogin", "");
                }

                Intent returnIntent = new Intent();
                returnIntent.putExtra("ReturnMsgNo", 1);
                returnIntent.putExtra("E758_otp", _userOtp);
                returnIntent.putExtra("E758_uid", String.valueOf(_uid));
                returnIntent.putExtra("E758_aid", _aid);

                setResult(Activity.RESULT_OK, returnIntent);

                if (Settings.IsFloatMenuOpen)
                    startService(new Intent(getApplication(), MemberCenterService.class));

                mActivity.finish();
            }
        }

        @Override
        protected void onCancelled() {
            mLoginTask = null;
        }
    }

    /**
     * Result holder for the registration tasks. ReturnMsgNo is 1 on success, -1 when the server
     * rejects the request, -3 on IOException and -4 on any other exception. It stays 0 when
     * FastRegTask cannot build its hash.
     */
    class ReturnClass {
        public int ReturnMsgNo;
        public String ReturnMsg;
        public String ReturnAccount;
        public String ReturnPwd;
    }

    // 快速註冊
    class FastRegTask extends AsyncTask<Void, Void, ReturnClass> {

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected ReturnClass doInBackground(Void... params) {
            ReturnClass r = new ReturnClass();
            String t = Util.timestamp();
            String h;
            try {
                // The hash is facId, timestamp and facKey. If it cannot be computed, the empty
                // holder with ReturnMsgNo 0 is returned at once.
                h = Util.sha256(_facId + t + _facKey);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                return r;
            }

            try {
                // Making HTTP request
                String url = Settings.GET_1758_ACCOUNT_URL +
                        "?facId=" + _facId +
                        "&timestamp=" + t +
                        "&hash=" + h;


                // Asks Settings.GET_1758_ACCOUNT_URL for a fresh account id and password.
                String retSrc = Util.getJson(url);

                // Create JSON Object
                JSONObject json = new JSONObject(retSrc);

                int ReturnMsgNo = json.getInt("ReturnMsgNo");
                // Any code other than 1 collapses to -1, and the account fields stay null.
                if (ReturnMsgNo != 1) {
                    r.ReturnMsgNo = -1;
                } else {
                    r.ReturnMsgNo = 1;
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
        protected void onPostExecute(ReturnClass result) {
            loadingView.setVisibility(View.GONE);

            // Only success chains into SignupTask with the issued credentials. Every other code
            // just hides the loading view, with no message.
            if (result.ReturnMsgNo == 1) {

                new SignupTask().execute(result.ReturnAccount,
                        result.ReturnPwd);
            }

        }

        @Override
        protected void onCancelled() {
            // Hides the loading view if the task is cancelled.
            loadingView.setVisibility(View.GONE);
        }


    }

    /* 註冊*/
    class SignupTask extends AsyncTask<String, Void, ReturnClass> {

        /**
         * Kept after doInBackground so that the success dialog and the screenshot can show the
         * credentials.
         */
        String acct = "";
        String acctPwd = "";

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected ReturnClass doInBackground(String... params) {
            ReturnClass r = new ReturnClass();
            String _timestamp = Util.timestamp();
            String _userIp = Util.getIPAddress(true);
            acct = params[0];
            acctPwd = params[1];

            String h = "";
            try {
                // The hash input is facId, account, password, IP, timestamp, the literal "1758sdk"
                // and facKey. The same literal is sent as extraData.
                h = Util.sha256(_facId + acct + acctPwd + _userIp + _timestamp + "1758sdk" + _facKey);
            } catch (NoSuchAlgorithmException e1) {
            } catch (UnsupportedEncodingException e) {
            }

            try {
                // Making HTTP request
                String url = Settings.JOIN_1758_URL_D +
                        "?facId=" + _facId +
                        "&accountId=" + acct +
                        "&accountPwd=" + acctPwd +
                        "&userIp=" + _userIp +
                        "&timestamp=" + _timestamp +
                        "&extraData=1758sdk" +
                        "&hash=" + h;

                // Account and password go into the query as they are, and the hash is computed
                // from the same strings.
                String retSrc = Util.getJson(url);
                // Create JSON Object
                JSONObject json = new JSONObject(retSrc);

                int ReturnMsgNo = json.getInt("ReturnMsgNo");
                if (ReturnMsgNo != 1) {
                    // ReturnMsg stays null here, so the error dialog shows the title "system
                    // error" with no message text.
                    r.ReturnMsgNo = -1;
                } else {
                    r.ReturnMsgNo = 1;
                    // Fills the same shared fields as the login tasks, so onPostExecute can build
                    // "user_info" the same way.
                    _userOtp = json.getString("otp");
                    _aid = json.getString("aid");
                    _uid = json.getInt("uid");
                }
            } catch (IOException e) {
                // Network failures and all other exceptions both set ReturnMsg to "system error"
                // for the dialog.
                r.ReturnMsgNo = -3;
                r.ReturnMsg = "system error";
            } catch (Exception e) {
                r.ReturnMsgNo = -4;
                r.ReturnMsg = "system error";
            }

            return r;
        }

        @Override
        protected void onPostExecute(ReturnClass result) {
            loadingView.setVisibility(View.GONE);

            // Every failure code, whether -1, -3 or -4, shows the same dialog, and the activity
            // stays open.
            if (result.ReturnMsgNo != 1) {
                // alert error message
                new AlertDialog.Builder(mContext).setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle("system error")
                        .setMessage(result.ReturnMsg)
                        .setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getPackageName())), null).show();

            } else {

                String h = "";
                try {
                    // Same session hash and "user_info" format as the login tasks.
                    h = Util.sha256(_facId + _gameId + _userOtp + _aid + _uid + _facKey);
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                }

                Util.setPString(mContext, "user_info",
                        _userOtp + "," +
                                _aid + "," +
                                _uid + "," +
                                h);

                // The resource text holds the placeholders "userId" and "userPwd", which are
                // replaced with the new credentials.
                String regmsg = getResources().getString(getResources().getIdentifier("com_torretix_sdk_reg_success", "string", getPackageName()))
                        .replace("userId", acct)
                        .replace("userPwd", acctPwd);

                // Both buttons set the same OK result and finish. The positive button first fills
                // the form and saves a screenshot of it.
                AlertDialog.Builder a = new AlertDialog.Builder(mContext).setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(getResources().getString(getResources().getIdentifier("com_torretix_sdk_app_name", "string", getPackageName())))
                        .setMessage(regmsg)
                        .setPositiveButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_action_reg_screenshot", "string", getPackageName())), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // The credentials are written into the form before the capture, so
                                // that they appear in the saved image.
                                mMemberAccount.setText(acct);
                                mMemberPassword.setText(acctPwd);

                                // 創建圖片
                                Bitmap bitmap = takeScreenshot();
                                // 保存圖片
                                String r = saveBitmap(bitmap);

                                // On success, "filepath" in the resource text is replaced with the
                                // saved path. On failure, the "system_error" string is shown
                                // instead.
                                String msg = getResources().getString(getResources().getIdentifier(r == null ? "system_error" : "com_torretix_sdk_action_reg_screenshot_path", "string", getPackageName())).replace("filepath", String.valueOf(r));

                                Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
                                toast.show();

                                // 回呼
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("ReturnMsgNo", 1);
                                returnIntent.putExtra("E758_otp", _userOtp);
                                returnIntent.putExtra("E758_uid", String.valueOf(_uid));
                                returnIntent.putExtra("E758_aid", _aid);

                                setResult(Activity.RESULT_OK, returnIntent);

                                if (Settings.IsFloatMenuOpen)
                                    startService(new Intent(getApplication(), MemberCenterService.class));

                                // finish() runs whether or not the screenshot was saved.
                                mActivity.finish();
                            }
                        })
                        .setNegativeButton(getResources().getString(getResources().getIdentifier("com_torretix_sdk_ok", "string", getPackageName())), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // 回呼
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("ReturnMsgNo", 1);
                                returnIntent.putExtra("E758_otp", _userOtp);
                                returnIntent.putExtra("E758_uid", String.valueOf(_uid));
                                returnIntent.putExtra("E758_aid", _aid);

                                setResult(Activity.RESULT_OK, returnIntent);

                                if (Settings.IsFloatMenuOpen)
                                    startService(new Intent(getApplication(), MemberCenterService.class));

                                mActivity.finish();
                            }
                        });
                // Nothing further happens until the user picks a button.
                a.show();
            }
        }

        @Override
        protected void onCancelled() {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Detect device's rotation (portrait, landscape or reverse landscape)
     *
     * @param context Activity holding the current data
     * @return Current device rotation direction
     */
    private String getRotation(Context context) {
        // Display.getOrientation returns a Surface rotation constant. 0 and 180 map to "portrait",
        // while 90, 270 and any other value map to "landscape".
        final int rotation = ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return "portrait";
            case Surface.ROTATION_90:
                return "landscape";
            case Surface.ROTATION_180:
                return "portrait";
            case Surface.ROTATION_270:
            default:
                return "landscape";
        }
    }

    /**
     * Captures the current content view.
     *
     * @return the drawing cache of the content view
     */
    Bitmap takeScreenshot() {
        View rootView = findViewById(android.R.id.content);
        // Enabling the drawing cache lets getDrawingCache return a bitmap of the content view as
        // it was last drawn. The cache stays enabled afterwards.
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    String saveBitmap(Bitmap bitmap) {
        // The file name has one-second precision, so two saves within the same second write the
        // same file.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File imagePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + ts + ".png");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imagePath);
            // The quality argument has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            // Write failures are logged and reported as null, which the caller turns into an error
            // toast.
            Log.e("GREC", e.getMessage(), e);
            return null;
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
            return null;
        }

        // The media-scanner broadcast tells the system about the new file so that gallery apps can
        // list it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imagePath);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);

        // Rebuilds the same path that was written above, for the caller's message.
        return getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + ts + ".png";
    }

    /**
     * Set the text of a sign in button
     */
    void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        // Only the first TextView child gets the text. If there is no TextView child, the label
        // stays unchanged.
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                return;
            }
        }
    }
}
