/*
 * Form handler that returns the logged member's application menu badge as JSON, fetched from
 * ShortcutPolicyManager using the member, request and session, then serialized with Jackson.
 */
package com.daldator.jcms.uicomponent.topbar;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.shortcut.ApplicationMenuBadge;
import com.daldator.jcms.shortcut.ShortcutPolicyManager;

import org.apache.log4j.Logger;

public class TopbarApplicationMenuBadgeHandler extends JcmsFormHandler {
  public static final String            REVISION = "$Revision: 124930 $";
  private static final Logger           logger   = Logger.getLogger(TopbarApplicationMenuBadgeHandler.class);


  public String getJsonResponse() {
    ApplicationMenuBadge amb = ShortcutPolicyManager.getInstance().getApplicationMenuBadge(getLoggedMember(), getRequest(), getSession());
    ObjectMapper mapper = new ObjectMapper();
    // An empty string is returned if serialization fails, after a warning is logged.
    String shortcutInfo = "";
    try {
      shortcutInfo = mapper.writeValueAsString(amb);
    } catch (JsonProcessingException e) {
      logger.warn("Couldn't parse shortcutinfo", e);
    }
    return shortcutInfo;
  }
}
