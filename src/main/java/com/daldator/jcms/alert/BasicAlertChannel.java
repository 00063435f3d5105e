package com.daldator.jcms.alert;

import com.daldator.jcms.Member;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

/**
 * Base channel defaults: no icon, available to every member, alerts not saved, and init always
 * succeeds.
 */
public abstract class BasicAlertChannel implements AlertChannel, PluginComponent {

  public String getIcon() {
    return "";
  }

  /**
   * Whether a target is available for the current member. By default, returns <tt>true</tt>.
   * @param mb the current member.
   * @return <tt>true</tt> if the target is available for the current member, <tt>false</tt> otherwise.
   */
  @Override
  public boolean isAvailable(Member mb) {
    return true;
  }

  /**
   * Whether the alert should be saved in database. By default, returns <tt>false</tt>.
   * 
   * @return whether the alert should be saved in database.
   */
  public boolean saveAlert() {
    return false;
  }

  public boolean init(Plugin plug) {
    return true;
  }
}
