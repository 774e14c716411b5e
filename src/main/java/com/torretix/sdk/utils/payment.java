/*
 * Holds one payment option: image, note, service id, name and price.
 */
package com.torretix.sdk.utils;

public class payment {

	public String PaymentImg;
	public String PaymentNote;
	public String PaymentServiceId;
	public String PaymentName;
	public Integer Price;
}
