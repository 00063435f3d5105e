/*
 * Marker interface with no methods, only a revision constant.
 */
package com.daldator.jcms.portlet;

/**
 * The Interface FullDisplay.
 */
public interface FullDisplay {
  public static final String REVISION = "$Revision: 14756 $";
}
