/*
 * Holds one product for display: its price, description, note and image reference.
 */
package com.torretix.sdk.utils;

public class product {

      public Integer         Price                        ;

      public String          ProductDesc                  ;

      public String          ProductNote                  ;

      public String          ProductImg                   ;
}
