/*
 * Holds one purchasable point package: its price, description, store product id, and base and
 * bonus point counts.
 */
package com.torretix.sdk.utils;

public class gProduct {

	
	  public Integer         Price                        ;

      public String          ProductDesc                  ;

      public String          GoogleProductId              ;

      public Integer         PointOriginal                ;

      public Integer         PointBonus                   ;
}
