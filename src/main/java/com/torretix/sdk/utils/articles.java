/*
 * Holds one article summary: id, title, state, category, title image, and last editor and edit
 * date.
 */
package com.torretix.sdk.utils;

public class articles {
	public Integer Id;

    public String Title;

    public String LastEditDate;

    public Integer State;

    public String LastEditUser;

    public String Category;
    
    public String TitleImg;
}
