/*
 * Google purchase outcome callbacks that MainActivity calls after GooglePurchaseActivity returns.
 */
package com.torretix.sdk.cocos2d;

public interface GooglePaymentListener {
	
	public void cocoPaymentSuccess(String userId, String orderId, String googleOrderId);
	public void cocoPaymentFaild();
	
}
