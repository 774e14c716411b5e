/*
 * Records one invite event: inviting user, invited user, invite type, amount and date.
 */
package com.torretix.sdk.utils;

public class invitelog {
	
	public Integer UserId;

    public String CreateDate;

    public Integer InviteType;

    public Integer InvitedUserId;

    public Integer InviteAmount;
}
