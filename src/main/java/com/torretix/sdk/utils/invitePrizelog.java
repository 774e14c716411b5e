/*
 * Records one taken prize: its id, take date, password and prize name.
 */
package com.torretix.sdk.utils;

public class invitePrizelog {
	public Integer Id;

    public String TakeDate;

    public String Password;

    public String PrizeName;
}
