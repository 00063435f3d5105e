/*
 * A log4j filter that looks for getStringToMatch() inside the event's NDC. On a match it returns
 * ACCEPT or DENY, according to getAcceptOnMatch(); otherwise it returns NEUTRAL and leaves the
 * decision to later filters.
 */
package com.daldator.jcms.logging;

import com.daldator.util.Util;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.StringMatchFilter;

public class NDCMatchFilter extends StringMatchFilter {

  public int decide(LoggingEvent event) {

    // A null event, an empty NDC or an empty match string all give NEUTRAL.
    if (event == null) {
      return StringMatchFilter.NEUTRAL;
    }

    String ndc = event.getNDC();

    if (Util.isEmpty(ndc)) {
      return StringMatchFilter.NEUTRAL;
    }

    String stringToMatch = getStringToMatch();
    if (Util.isEmpty(stringToMatch)) {
      return StringMatchFilter.NEUTRAL;
    }

    if (ndc.indexOf(stringToMatch) == -1) {
      return StringMatchFilter.NEUTRAL;
    } else {
      if (getAcceptOnMatch()) {
        return StringMatchFilter.ACCEPT;
      } else {
        return StringMatchFilter.DENY;
      }
    }
  }
}
