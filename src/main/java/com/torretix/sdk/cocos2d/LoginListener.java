/*
 * Login outcome callbacks that MainActivity calls after LoginActivity returns.
 */
package com.torretix.sdk.cocos2d;

public interface LoginListener {
	
	public void cocoMemberLoginSuccess(String userId, String accessId, String otp);
	public void cocoMemberLoginFaild();
	
}
