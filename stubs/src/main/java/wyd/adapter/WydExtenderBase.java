// Stand-in for the WYD framework's WydExtenderBase (wyd.adapter): runOnMainThread posts a task to the
// main looper.
package wyd.adapter;

import android.os.Handler;
import android.os.Looper;

public class WydExtenderBase {

	public static void runOnMainThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
