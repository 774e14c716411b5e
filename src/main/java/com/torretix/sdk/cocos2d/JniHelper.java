/*
 * Static entry points a game Activity calls to reach the SDK. The login, payment, Google payment,
 * logout, achievement and score methods start MainActivity with an Intent whose "type" extra picks
 * the action (1 login, 2 payment, 3 logout, 4 Google payment, 5 achievement, 6 score), plus that
 * action's data. Listeners are handed over through MainActivity's setters, which write static
 * fields. So a listener must be set before startActivity, and a later call replaces the earlier
 * listener. The remaining methods start or stop MemberCenterService and open the invite screens.
 */
package com.torretix.sdk.cocos2d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torretix.sdk.MemberFBInviteActivity;
import com.torretix.sdk.MemberInviteActivity;
import com.torretix.sdk.Settings;
import com.torretix.sdk.utils.MemberCenterService;

public class JniHelper {

    public static void login(Activity gameActivity, LoginListener loginListener, Boolean google){

        // This instance is not started as an Activity; it exists only to call the setter, which
        // stores the listener in a static field that the MainActivity started below reads.
        MainActivity tmp = new MainActivity();
        tmp.setLoginListener(loginListener);

        Intent intent = new Intent(gameActivity, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putBoolean("Google", google);
        intent.putExtras(bundle);

        gameActivity.startActivity(intent);

    }

    public static void payment(Activity gameActivity, String facExtra, PaymentListener paymentListener){

        MainActivity tmp = new MainActivity();
        tmp.setPaymentListener(paymentListener);

        Intent intent = new Intent(gameActivity, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        // MainActivity passes facExtra on unchanged to PurchaseActivity.
        bundle.putString("facExtra", facExtra);
        intent.putExtras(bundle);

        gameActivity.startActivity(intent);

    }

    public static void googlepayment(Activity gameActivity, String gPrdId, String ordId, GooglePaymentListener googlepaymentListener){

        MainActivity tmp = new MainActivity();
        tmp.setGooglePaymentListener(googlepaymentListener);

        Intent intent = new Intent(gameActivity, MainActivity.class);
        Bundle bundle = new Bundle();
        // MainActivity answers type 4 under request code 3 in onActivityResult.
        bundle.putInt("type", 4);
        bundle.putString("gPrdId", gPrdId);
        // Stored under the key gOrdId, which is the key MainActivity reads it back by.
        bundle.putString("gOrdId", ordId);
        intent.putExtras(bundle);

        gameActivity.startActivity(intent);

    }

    public static void logout(Activity gameActivity, LogoutListener logoutListener, Boolean google){

        MainActivity tmp = new MainActivity();
        tmp.setLogoutListener(logoutListener);

        Intent intent = new Intent(gameActivity, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 3);
        bundle.putBoolean("Google", google);
        intent.putExtras(bundle);

        gameActivity.startActivity(intent);

    }

    /**
     * achievements_name is a string resource name, not an achievement id; MainActivity resolves it
     * and its "_msg" counterpart at runtime.
     */
    public static void achievements(Activity gameActivity, String achievements_name){

        // Has no listener; MainActivity only logs the result and shows a toast when the unlock
        // succeeds.
        Intent intent = new Intent(gameActivity, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 5);
        bundle.putString("achievements_name", achievements_name);
        intent.putExtras(bundle);

        gameActivity.startActivity(intent);

    }

    public static void submitScore(Activity gameActivity, int score){

        // The score is sent only when the stored login is a Google login; otherwise MainActivity
        // closes without sending it.
        Intent intent = new Intent(gameActivity, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 6);
        bundle.putInt("submitScore", score);
        intent.putExtras(bundle);

        gameActivity.startActivity(intent);

    }



    public static void startService(final Activity activity) {

		// MemberCenterService is started only while Settings.IsFloatMenuOpen is true, whereas
		// stopService below stops it regardless of that flag.
		if (Settings.IsFloatMenuOpen){

            Intent floatService = new Intent(activity.getApplication(), MemberCenterService.class);
            activity.startService(floatService);

		}

    }

    public static void stopService(final Activity activity) {
        
		// Targets the same service component as startService, so this stops that service if it is
		// running.
		Intent floatService = new Intent(activity.getApplication(), MemberCenterService.class);
    	activity.stopService(floatService);
    	
    }

    public static void userInvite(final Activity activity) {

        // The Bundle is empty, so no extras reach MemberInviteActivity.
        Intent intent = new Intent(activity, MemberInviteActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        activity.startActivity(intent);

    }

    public static void fbInvite(final Activity activity) {

        Intent intent = new Intent(activity, MemberFBInviteActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        activity.startActivity(intent);

    }

}
