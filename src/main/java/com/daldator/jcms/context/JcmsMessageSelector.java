package com.daldator.jcms.context;

/**
 * Interface whose goal is to easily select messages using Predicate and Stream.
 *
 * @see {@link JcmsMessage}
 */
public interface JcmsMessageSelector {

  public boolean isSelected(JcmsMessage msg);

}
