// Stand-in for the WYD framework's WydDelegateManager (wyd.adapter): keeps the plug-ins' delegates; the
// host's main activity calls the static onCreate, onResume, onPause and onActivityResult from its own, and
// each is passed on to every delegate in registration order.
package wyd.adapter;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class WydDelegateManager {
	private static final List<WydDelegateBase> sDelegates = new ArrayList<WydDelegateBase>();

	public static synchronized void addDelegate(WydDelegateBase delegate) {
		sDelegates.add(delegate);
	}

	/** Drops every delegate (a new main activity starts with none). */
	public static synchronized void removeAllDelegates() {
		sDelegates.clear();
	}

	private static synchronized List<WydDelegateBase> delegates() {
		return new ArrayList<WydDelegateBase>(sDelegates);
	}

	public static void onCreate() {
		for (WydDelegateBase d : delegates()) d.onCreate();
	}

	public static void onResume() {
		for (WydDelegateBase d : delegates()) d.onResume();
	}

	public static void onPause() {
		for (WydDelegateBase d : delegates()) d.onPause();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (WydDelegateBase d : delegates()) d.onActivityResult(requestCode, resultCode, data);
	}
}
