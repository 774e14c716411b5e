/*
 * Carries one game's install state, store URL and package name from a list row to the button's
 * click handler.
 */
package com.torretix.sdk.utils;

//遊戲細節
public class CasinoPackageDetail
{
	public Boolean isInstall;
	public String  Url;
	public String  packageName;
	
	public CasinoPackageDetail(Boolean isInstalled, String url, String paName)
	{
		isInstall = isInstalled;
		Url = url;
		packageName = paName;
	}
}
