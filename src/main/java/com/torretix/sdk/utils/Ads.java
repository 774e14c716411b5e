/*
 * Plain holder for one advertisement's id, link, description and image URL.
 */
package com.torretix.sdk.utils;

//廣告
public class Ads 
{
	public Integer Id;
	public String AdUrl;
	public String AdDesc;
	public String AdImgUrl;
}
