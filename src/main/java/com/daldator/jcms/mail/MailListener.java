package com.daldator.jcms.mail;

import java.util.Map;

/**
 * <code>MailListener</code> is the interface for mail listeners.
 */
public interface MailListener extends Comparable {
  
  static final String REVISION = "$Revision: 107554 $";
  
  /**
   * The returned value becomes the consumed flag for the next listener.
   */
  boolean fetchMessage(MailMessage mailMessage, boolean consumed, Map<String,Object> context);
  
}
