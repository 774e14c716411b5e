// Stand-in for the WYD passport framework's PPHandler (com.privelix.handler): pairs a plug-in's account
// and purchase for ASynPassport.initSDK.
package com.privelix.handler;

import com.privelix.passport.IWYDAccount;
import com.privelix.passport.IWYDPurchase;

public class PPHandler {
	private final IWYDAccount mAccount;
	private final IWYDPurchase mPurchase;

	public PPHandler(IWYDAccount account, IWYDPurchase purchase) {
		mAccount = account;
		mPurchase = purchase;
	}

	public IWYDAccount getAccount() {
		return mAccount;
	}

	public IWYDPurchase getPurchase() {
		return mPurchase;
	}
}
