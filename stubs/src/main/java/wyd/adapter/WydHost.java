// Stand-in for the host program of the WYD framework (the game's native side and its main activity):
// what it does when its main activity is created, for the one plug-in in this project.
package wyd.adapter;

import android.app.Activity;
import android.os.Bundle;

import com.privelix.passport.ASynPassport;
import com.privelix.passport.PassportDelegate;
import com.privelix.passport.impl.DelegateTaoMi;

public final class WydHost {

	private WydHost() {
	}

	/**
	 * Called from the main activity's onCreate: sets the main activity and the SDK configuration,
	 * hands the configuration to the plug-in's delegate (DelegateTaoMi.activityOnCreate), creates the
	 * passport of the given class with the native object's address, gives it the game's delegate,
	 * calls its init() and then onCreate() on the delegates it registered. The main activity passes
	 * its onResume, onPause and onActivityResult to WydDelegateManager, and the game calls the
	 * returned passport's login, logout, others and startPurchase.
	 */
	public static ASynPassport start(Activity mainActivity, Bundle savedInstanceState, String configJson,
			Class<? extends ASynPassport> passportClass, long cppObjAddr, PassportDelegate delegate) {
		ASynPassport.setMainActivity(mainActivity);
		ASynPassport.setSDKConfig(configJson);
		DelegateTaoMi.activityOnCreate(savedInstanceState, mainActivity, configJson);
		WydDelegateManager.removeAllDelegates();
		ASynPassport passport;
		try {
			passport = passportClass.getConstructor(long.class).newInstance(cppObjAddr);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot create " + passportClass.getName(), e);
		}
		passport.setDelegate(delegate);
		passport.init();
		WydDelegateManager.onCreate();
		return passport;
	}
}
