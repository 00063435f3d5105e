/*
 * Declares a constant revision marker string for implementing types.
 */
package com.daldator.jcms.db;

public interface TrackedDBData {

   
   public  final static String REVISION = "$Revision: 75708 $"; 
}
