/*
 * A form handler for a launcher tab. It takes the tab name in several languages as a JSON object
 * mapping each language code to a name, plus a tab index and add/edit flags. Helpers compare
 * languages with the channel's default language.
 */
package com.daldator.jcms.application;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Map;

public class ApplicationDefaultAppHandler extends JcmsFormHandler {

  private Map<String, String> tabNameML = null;

  private int index;

  private boolean opAddTab;
  private boolean opEditTab;


  public void setTabNameML(String json) {
    // Parsed into a plain Map, unchecked. On an IOException tabNameML keeps its previous value,
    // which is null if it was never set.
    ObjectMapper mapper = new ObjectMapper();
    try {
      this.tabNameML = (Map<String, String>) mapper.readValue(json, Map.class);
    } catch (IOException e) {
      // Should not happen
    }
  }


  public Map<String, String> getAvailableTabNameML() {
    return tabNameML;
  }

  public boolean isDefaultLang(String lang) {
    if (Util.isEmpty(lang)) {
      return false;
    }
    return lang.equals(channel.getLanguage());
  }

  public String getDefaultLang() {
    return channel.getLanguage();
  }

  public String getTabName(String lang) {
    // Returns null both when no names were parsed and when the language has no entry.
    if (Util.isEmpty(getAvailableTabNameML())) {
      return null;
    }
    return getAvailableTabNameML().get(lang);
  }

  public boolean isOpAddTab() {
    return opAddTab;
  }


  public void setOpAddTab(boolean opAddTab) {
    this.opAddTab = opAddTab;
  }


  public boolean isOpEditTab() {
    return opEditTab;
  }


  public void setOpEditTab(boolean opEditTab) {
    this.opEditTab = opEditTab;
  }


  public int getIndex() {
    return index;
  }


  public void setIndex(int index) {
    this.index = index;
  }
}
