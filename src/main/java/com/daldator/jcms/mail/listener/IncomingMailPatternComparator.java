/*
 * Orders patterns so that the one whose source text equals the mail.incoming.rule.default property
 * sorts after all others, and since it never returns 0, a TreeSet built with it keeps every
 * pattern, with the others staying in the order they are added.
 */
package com.daldator.jcms.mail.listener;

import com.daldator.jcms.Channel;

import java.util.Comparator;
import java.util.regex.Pattern;

public class IncomingMailPatternComparator implements Comparator <Pattern> {

  /** Revision identifier */
  public static final String REVISION = "$Revision: 68483 $";
  
  private String defaultArchivePattern = "";
  
  public IncomingMailPatternComparator() {
    this.defaultArchivePattern = Channel.getChannel().getProperty("mail.incoming.rule.default", "");
  }
      
  @Override
  public int compare(Pattern o1, Pattern o2) {
    if (defaultArchivePattern.equals(o1.toString())) {
      return 1;
    }
    if (defaultArchivePattern.equals(o2.toString())) {
      return -1;
    }
    return 1;
  }

}
