/*
 * A form handler that receives a tab name from a modal; processAction adds no behaviour of its own
 * and delegates to JcmsFormHandler.
 */
package com.daldator.jcms.application;

import com.daldator.jcms.handler.JcmsFormHandler;

import java.io.IOException;

public class ApplicationAppModalHandler extends JcmsFormHandler{
  private String tabName;
  private boolean opAddTab;
  private boolean renameTab;
  private boolean deleteTab;
  
  @Override
  public boolean processAction() throws IOException {
    return super.processAction();
  }
  
  public String getTabName() {
    return tabName;
  }
  public void setTabName(String tabName) {
    this.tabName = tabName;
  }
}
