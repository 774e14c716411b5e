/*
 * Purchase outcome callbacks that MainActivity calls after PurchaseActivity returns a result.
 */
package com.torretix.sdk.cocos2d;

public interface PaymentListener {
	
	public void cocoPaymentSuccess(String userId, String tradeSeq);
	public void cocoPaymentFaild();
	
}
