// Stand-in for the WYD passport framework's IWYDPurchase (com.privelix.passport): the purchase side of
// a passport plug-in; the framework calls initSDK with its configuration and passes the game's
// purchases on to startPurchase.
package com.privelix.passport;

import android.content.Context;

public abstract class IWYDPurchase {
	protected Context context;

	public IWYDPurchase(Context context) {
		this.context = context;
	}

	public abstract void initSDK(String param);

	public abstract void startPurchase(String json);
}
