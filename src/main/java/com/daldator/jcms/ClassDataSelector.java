/*
 * Selects any data whose runtime class is the given class or a subclass or implementation of it.
 */
package com.daldator.jcms;

public  class ClassDataSelector implements DataSelector {

  public static final String REVISION = "$Revision: 14756 $";

  Class clazz;

  public ClassDataSelector(Class c) {
    clazz = c;
  }

  public boolean isSelected(Data d) {
    return clazz.isAssignableFrom(d.getClass());
  }

}
