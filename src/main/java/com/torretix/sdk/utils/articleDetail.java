/*
 * Holds one comment entry: author id, IP, content, floor number, creation and edit dates, and an
 * image URL.
 */
package com.torretix.sdk.utils;

public class articleDetail {

	public Integer Id;

    public String CommentUserId;

    public String UserIp;

    public String LastEditDate;

    public String Content;

    public String CreateDate;
    
    public Integer Floor;
    
    public String BoardImgUrl;
}
