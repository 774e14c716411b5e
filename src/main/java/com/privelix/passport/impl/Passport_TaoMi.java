/*
 * On init, registers a DelegateTaoMi for lifecycle and activity-result callbacks, then passes
 * account and purchase objects bound to the main activity to initSDK through a PPHandler.
 */
package com.privelix.passport.impl;

import com.privelix.handler.PPHandler;
import com.privelix.passport.ASynPassport;

import wyd.adapter.WydDelegateManager;

public class Passport_TaoMi extends ASynPassport {
    public Passport_TaoMi(long cppObjAddr) {
        super(cppObjAddr);
    }

    @Override
    public void init() {
        DelegateTaoMi delegate = new DelegateTaoMi();
        WydDelegateManager.addDelegate(delegate);
        WYDTaoMiAccount account = new WYDTaoMiAccount(getMainActivity());
		WYDTaoMiPurchase purchase = new WYDTaoMiPurchase(getMainActivity());
        initSDK(new PPHandler(account, purchase));
    }
}
