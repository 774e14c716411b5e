/*
 * Holds one prize row for VisiblePrizeListItemAdapter; status decides whether the row is enabled
 * and whether its disabled overlay is hidden.
 */
package com.torretix.sdk.utils;

public class likePrize {
	public Integer PrizeId;
	public String PrizeName;
	public String ImgUrl;
	public String TypeName;
	public String InviteName;
	public String InviteDesc;
	public Integer InviteAmount;
	public Integer RestrictAmount;
	public Integer LeftDay;
	public Integer Id;
	public Boolean status;
}
