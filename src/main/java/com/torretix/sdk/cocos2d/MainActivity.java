/*
 * Short-lived Activity with a blank layout that JniHelper starts to run one SDK action and then
 * close. onCreate reads the "type" extra. Types 1, 2 and 4 start LoginActivity, PurchaseActivity
 * or GooglePurchaseActivity for a result under request codes 1, 2 and 3. Type 3 clears the stored
 * login and calls the logout listener at once, and types 5 to 7 connect a GoogleApiClient when the
 * user logged in with Google, after which onConnected unlocks an achievement, submits a score or
 * opens the leaderboard, then finishes. onActivityResult routes each child result to the matching
 * static listener and finishes, except that a successful sign-in resolution reconnects the client
 * instead.
 */
package com.torretix.sdk.cocos2d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.plus.Plus;
import com.torretix.sdk.GooglePurchaseActivity;
import com.torretix.sdk.LoginActivity;
import com.torretix.sdk.PurchaseActivity;
import com.torretix.sdk.utils.Util;

// google play
public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for Google connection resolutions, kept distinct from codes 1 to 3 for SDK
     * screens and 9 for the leaderboard, so onActivityResult can tell them apart.
     */
    private static final int RC_SIGN_IN = 7000;

    private GoogleApiClient mGoogleApiClient;

    Activity mActivity = null;
    Context mContext = null;

    // login
    private static LoginListener mListener;

    /**
     * Writes a static field, so the value survives into the MainActivity instance the system
     * creates later, and the next call replaces it.
     */
    public void setLoginListener(LoginListener loginListener) {
        mListener = loginListener;
    }

    private static PaymentListener mPListener;

    public void setPaymentListener(PaymentListener paymentListener) {
        mPListener = paymentListener;
    }

    private static LogoutListener mLogoutListener;

    public void setLogoutListener(LogoutListener logoutListener) {
        mLogoutListener = logoutListener;
    }

    private static GooglePaymentListener mGPListener;

    public void setGooglePaymentListener(GooglePaymentListener googlePaymentListener) {
        mGPListener = googlePaymentListener;
    }

    /**
     * Copies of the launch extras, read once in onCreate and used again in onConnected.
     */
    Integer type;
    String facExtra;
    String gPrdId;
    String ordId;
    Integer submitScore;
    String achievements_name;
    Boolean useGoogle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("com_torretix_sdk_activity_blank", "layout", getPackageName()));

        mActivity = this;
        mContext = this;

        // Built for every type but connected only for types 5 to 7; the Games API supplies the
        // achievement and leaderboard calls used in onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .setViewForPopups(findViewById(android.R.id.content))
                .build();

        Bundle b = getIntent().getExtras();
        // A missing type defaults to 1 (login), a missing submitScore to 1, and the string extras
        // to empty.
        type = b.getInt("type", 1);

        facExtra = b.getString("facExtra", "");
        gPrdId = b.getString("gPrdId", "");
        ordId = b.getString("gOrdId", "");
        submitScore = b.getInt("submitScore", 1);
        achievements_name = b.getString("achievements_name", "");

        // Google calls for types 5 to 7 run only when the stored login is a Google login;
        // otherwise the Activity closes without doing anything.
        useGoogle = Util.isGoogleLogin(mContext);

        if (type == 1){

            Intent intent = new Intent(mContext, LoginActivity.class);
            mActivity.startActivityForResult(intent, 1);

        }

        if (type == 2) {

            Intent intent = new Intent(mContext, PurchaseActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("facExtra", facExtra);

            intent.putExtras(bundle);
            mActivity.startActivityForResult(intent, 2);

        }

        if(type == 3){

            // Clears the saved user and both login-provider markers and logs out of Facebook
            // before reporting success, then closes without starting any other screen.
            Util.setPString(mContext, "user_info", "");
            LoginManager.getInstance().logOut();
            Util.setPString(mContext, "isGoogleLogin", "");
            Util.setPString(mContext, "isFacebookLogin", "");
            mLogoutListener.cocoMemberLogoutSuccess();
            mActivity.finish();

        }

        if (type == 4) {

            Intent intent = new Intent(mContext, GooglePurchaseActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("gPrdId", gPrdId);
            bundle.putString("gOrdId", ordId);

            intent.putExtras(bundle);
            // Type 4 uses request code 3, so its result is handled in the requestCode == 3 branch.
            mActivity.startActivityForResult(intent, 3);

        }

        // Without a Google login these types finish immediately, so onConnected is reached only
        // for Google users.
        if (type == 5 || type == 6 || type == 7){

            if (useGoogle){

                mGoogleApiClient.connect();

            }else{

                mActivity.finish();

            }

        }

    }

    /**
     * Returns true only when isGooglePlayServicesAvailable reports SUCCESS; for a user-resolvable
     * error it also shows the platform dialog with request code 10 before returning false.
     */
    private boolean checkPlayServices() {
        boolean success = true;
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, status, 10).show();
            }
            success = false;
        }
        return success;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundles) {

        // achievements_name names a string resource holding the achievement id; for example, the
        // name ach_first reads the id from ach_first and the toast text from ach_first_msg.
        if (type == 5){

            if (mGoogleApiClient.isConnected()) {

                Games.setViewForPopups(mGoogleApiClient, getWindow().getDecorView().findViewById(android.R.id.content));

                Games.Achievements.unlockImmediate(mGoogleApiClient, getString(getResources().getIdentifier(achievements_name, "string", getPackageName()))).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult res) {
                        Log.d("1758play", "achievements result: " + res.getStatus().getStatusMessage() + " - " + res.getStatus().getStatusCode());
                        // Status code 0 is success in Google Play services, so the toast appears
                        // only for a completed unlock.
                        if(res.getStatus().getStatusCode() == 0){
                            String msg = getResources().getString(getResources().getIdentifier(achievements_name + "_msg", "string", getPackageName()));
                            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });


                // Finishes right after sending the request, without waiting for the callback.
                mActivity.finish();

            }

        }

        if (type == 6){

            // The leaderboard id comes from the string resource named leaderboard_firePower; the
            // score is the submitScore extra, or 1 if none was sent.
            Games.Leaderboards.submitScore(mGoogleApiClient, getString(getResources().getIdentifier("leaderboard_firePower", "string", getPackageName())), submitScore);

        mActivity.finish();
        }

        if (type == 7){

            // The Activity finishes right after launching the leaderboard screen under request
            // code 9.
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,
                    getString(getResources().getIdentifier("leaderboard_firePower", "string", getPackageName()))), 9);

            mActivity.finish();

        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects after a suspension only for Google users, matching the check in onCreate.
        if (useGoogle){
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("1758play", "onConnectionFailed() called, result: " + connectionResult);

        if (connectionResult.hasResolution()) {
            try {
                // The resolution screen returns under RC_SIGN_IN, and onActivityResult reconnects
                // when it reports RESULT_OK.
                connectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {

                // If the resolution cannot be launched, the connection is simply tried again.
                if (useGoogle){
                    mGoogleApiClient.connect();
                }

            }
        } else {
            // Nothing can resolve it: close, as without a Google login.
            mActivity.finish();
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only a successful resolution skips finish(); a cancelled or failed one falls into the
        // else branch, matches none of codes 1 to 3, and closes the Activity.
        if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK && useGoogle) {

            mGoogleApiClient.connect();

        }else {

        if (requestCode == 1)
        {

            if (resultCode == RESULT_OK)
            {

                // A missing ReturnMsgNo reads as -99, which counts as failure like every value
                // other than 1.
                Integer ReturnMsgNo = data.getIntExtra("ReturnMsgNo", -99);
                if(ReturnMsgNo == 1) {
                    String otp = data.getStringExtra("E758_otp");
                    String uid = data.getStringExtra("E758_uid");
                    String aid = data.getStringExtra("E758_aid");
                    if(mListener != null){
                        // Argument order follows the interface: user id, then access id, then otp.
                        mListener.cocoMemberLoginSuccess(uid, aid, otp);
                    }

                }else{
                    if(mListener != null){
                        mListener.cocoMemberLoginFaild();
                    }

                }

            }
            // A cancel also reports failure, so both OK and CANCELED results reach the listener
            // when one is set.
            if (resultCode == RESULT_CANCELED) {
                if(mListener != null){
                    mListener.cocoMemberLoginFaild();
                }
            }
        }

        if (requestCode == 2)
        {

            if (resultCode == RESULT_OK)
            {

                Integer ReturnMsgNo = data.getIntExtra("ReturnMsgNo", -99);
                if(ReturnMsgNo == 1) {

                    // The user id is read from stored data, not from the result Intent; only the
                    // trade sequence comes from PurchaseActivity.
                    String uid = Util.getUserId(mContext);
                    String tradeSeq = data.getStringExtra("E758_tradeSeq");
                    if(mPListener != null){
                        mPListener.cocoPaymentSuccess(uid, tradeSeq);
                    }

                }else{
                    if(mPListener != null){
                        mPListener.cocoPaymentFaild();
                    }

                }

            }
            if (resultCode == RESULT_CANCELED) {
                if(mPListener != null){
                    mPListener.cocoPaymentFaild();
                }
            }
        }

        if (requestCode == 3)
        {

            if (resultCode == RESULT_OK)
            {

                Integer ReturnMsgNo = data.getIntExtra("ReturnMsgNo", -99);
                if(ReturnMsgNo == 1) {

                    // As with request code 2, the user id comes from stored data rather than from
                    // GooglePurchaseActivity's result.
                    String uid = Util.getUserId(mContext);
                    // OrdId is this SDK's order number from the result; gOrdId is the game's order
                    // id.
                    String ordId = data.getStringExtra("OrdId");
                    String gOrdId = data.getStringExtra("gOrdId");
                    if(mGPListener != null){
                        mGPListener.cocoPaymentSuccess(uid, ordId, gOrdId);
                    }
                }else{
                    if(mGPListener != null){
                        mGPListener.cocoPaymentFaild();
                    }

                }

            }
            if (resultCode == RESULT_CANCELED) {
                if(mGPListener != null){
                    mGPListener.cocoPaymentFaild();
                }
            }
        }

        // Every result except a successful sign-in resolution ends here, returning control to the
        // game Activity.
        finish();

    }
    }

}
