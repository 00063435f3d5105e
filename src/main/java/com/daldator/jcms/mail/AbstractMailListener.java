/*
 * Base for mail listeners. fetchMessage passes the incoming fetched flag through unchanged, and
 * listeners sort by order, then by class name, then by hash code.
 */
package com.daldator.jcms.mail;

import java.util.Map;

/**
 * Base Listener for incoming mail. This class can be used to only override some
 * useful methods.
 */
public abstract class AbstractMailListener implements MailListener {

  public static final String REVISION = "$Revision: 107554 $";

  protected int order = 0;

  public boolean fetchMessage(MailMessage message, boolean fetched, Map<String, Object> context) {
    return fetched;
  }

  public final int getOrder() {
    return order;
  }

  public final void setOrder(int order) {
    this.order = order;
  }

  /**
   * The order step applies only when the argument is an AbstractMailListener. For example, orders
   * 2 and 5 give -1, while equal orders fall through to the class-name comparison.
   */
  public final int compareTo(Object o) {
    if (o instanceof AbstractMailListener) {
      AbstractMailListener l = (AbstractMailListener) o;
      if (order > l.getOrder()) {
        return 1;
      } else if (order < l.getOrder()) {
        return -1;
      }
    }
    int ret = getClass().getName().compareTo(o.getClass().getName());
    if (ret != 0) {
      return ret;
    }
    return hashCode() - o.hashCode();
  }

  /**
   * This overloads equals for a MailListener argument; Object.equals is left as inherited.
   */
  public final boolean equals(MailListener l) {
    return compareTo(l) == 0;
  }
}
