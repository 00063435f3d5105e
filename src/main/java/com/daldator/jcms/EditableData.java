/*
 * Declares an interface with no methods whose only member is a revision string constant.
 */
package com.daldator.jcms;

public interface EditableData {
  public static final String REVISION = "$Revision: 14756 $";
}
