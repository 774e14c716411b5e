// Stand-in for the WYD framework's WydDelegateBase (wyd.adapter): a plug-in's listener for the main
// activity's lifecycle and activity results, registered with WydDelegateManager.addDelegate.
package wyd.adapter;

import android.content.Intent;

public interface WydDelegateBase {
	void onCreate();

	void onStart();

	void onRestart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onFinish();

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
