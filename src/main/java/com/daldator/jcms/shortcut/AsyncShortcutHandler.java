/*
 * Base form handler for building a shortcut's ShortcutInfo asynchronously: setShortcutId resolves
 * the shortcut, subclasses compute the info in getShortcutInfo, and getJsonResponse serializes
 * that info with Jackson.
 */
package com.daldator.jcms.shortcut;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.handler.JcmsFormHandler;

import org.apache.log4j.Logger;

public abstract class AsyncShortcutHandler extends JcmsFormHandler {
  
  /** JCMS Revision Number. */
  public static final String REVISION = "$Revision: 101325 $";

  private static final Logger logger = Logger.getLogger(AsyncShortcutHandler.class);
  protected AbstractShortcut shortcut;

  public abstract ShortcutInfo getShortcutInfo();
  
  public final String getJsonResponse() {
    ObjectMapper mapper = new ObjectMapper();
    
    // Returned unchanged when serialization fails, so the caller gets an empty string instead of
    // an exception, and the failure is only logged.
    String json = "";
    try {
      json = mapper.writeValueAsString(getShortcutInfo());
    } catch (JsonProcessingException e) {
      logger.warn("Couldn't parse shortcutinfo", e);
    }
    return json;
  }
  
  public AbstractShortcut getShortcut() {
    return shortcut;
  }
  
  public void setShortcutId(String id) {
    // The cast throws ClassCastException when the id names a publication that is not a shortcut.
    shortcut = (AbstractShortcut) channel.getPublication(id);
  }
  
}
