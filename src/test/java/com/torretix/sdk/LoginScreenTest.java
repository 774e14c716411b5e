/*
 * Runs the SDK's login screens under Robolectric with no server behind them. One test installs a
 * package that the login activity refuses and expects a dialog whose OK button finishes the
 * activity with no result and no next screen. The other test fills the member form with one field
 * empty at a time and expects an error on that field only, while the loading view stays hidden and
 * the form stays open.
 */
package com.torretix.sdk;

import static com.torretix.sdk.SdkTest.id;
import static com.torretix.sdk.SdkTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The login screens' checks that need no server. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@Test
	public void blockedCheatAppShowsDialogAndOkEndsWithoutResult() {
		// A bare PackageInfo with only a package name is enough for the shadow package manager to
		// report the package as installed, and the login activity is created after this so it sees
		// the package.
		PackageInfo cheat = new PackageInfo();
		cheat.packageName = "com.huluxia.gametools";
		shadowOf(SdkTest.app().getPackageManager()).installPackage(cheat);

		// setup() runs create, start and resume, so whatever the activity checks at start has
		// already run when the dialog is read below.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The message view is looked up by the framework id android.R.id.message, and its text
		// must equal the string resource "black_list_app".
		assertEquals(str("black_list_app"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effects are posted to the main looper, so it is idled before checking that
		// the activity is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		// RESULT_CANCELED with a null result intent is what an activity reports when it never
		// called setResult.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertNull(shadowOf(login).getResultIntent());
		// No next activity means the OK button only closes the screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyAccountOrPasswordShowsFieldErrorAndSendsNothing() {
		// The Facebook SDK is initialised before the member form is built.
		FacebookSdk.sdkInitialize(SdkTest.app());
		MemberLoginActivity form = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
		EditText account = (EditText) form.findViewById(id("com_torretix_member_Account"));
		EditText password = (EditText) form.findViewById(id("com_torretix_member_Pwd"));
		String required = str("error_field_required");

		// Account filled and password empty: only the password field should carry the "required"
		// error.
		account.setText("player01");
		form.findViewById(id("member_login_btn")).performClick();
		assertNull(account.getError());
		assertEquals(required, password.getError().toString());

		// The fields are swapped, so the error must move to the account field and leave the
		// password field clear.
		account.setText("");
		password.setText("secret01");
		form.findViewById(id("member_login_btn")).performClick();
		assertEquals(required, account.getError().toString());
		assertNull(password.getError());

		// The loading view staying GONE and the form not finishing show that neither tap started a
		// login.
		assertEquals(View.GONE, form.findViewById(id("com_torretix_sdk_login_loading")).getVisibility());
		assertFalse(form.isFinishing());
	}
}
