/*
 * Holds one game listing: game and factory ids, name and description, website, icon and store
 * links, store package and bundle ids, priority, popular and recommended flags, and status.
 */
package com.torretix.sdk.utils;

public class casinoItems {
	
    public Integer GameId;
	
	public Integer CoFacId;
	
	public String FactoryName;

    public String Name;

    public String WebSiteUrl;

    public String IconImgUrl;

    public String GooglePlayUrl;

    public String AppleUrl;

    public String GooglePlayPackageName;

    public Integer AppleBundleId;

    public Integer Priority;

    public Boolean IsPopular;

    public Boolean IsRecommand;

    public String GameDesc;

    public String StatusDesc;

    public Integer Status;

}
