/*
 * Logout callback that MainActivity calls right after clearing the stored login.
 */
package com.torretix.sdk.cocos2d;

public interface LogoutListener {
	
	public void cocoMemberLogoutSuccess();
	
}
