package com.daldator.jcms.policy;

import com.daldator.jcms.Data;
import com.daldator.jcms.plugin.Plugin;

/**
 * Basic implementation of {@link DataIconPolicyFilter}. Implement methods return the same value as the
 * input value. Subclass could extend this class to implement only the need
 * policies to handle.
 */
public class BasicDataIconPolicyFilter extends AbstractPolicyFilter implements DataIconPolicyFilter {
  
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }
  
  @Override
  public String getDataIcon(Data data, String icon) {
    return icon;
  }
  
  @Override
  public String getDataIconAlt(Data data, String icon, String alt) {
    return icon;
  }
  
  @Override
  public String getDataIconTitle(Data data, String icon, String title) {
    return icon;
  }
  
  @Override
  public String getDataIconHtml(Data data, String html, String icon) {
    return html;
  }
  
}
