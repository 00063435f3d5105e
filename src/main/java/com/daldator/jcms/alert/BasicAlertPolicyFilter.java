/*
 * Pass-through alert policy filter. Every hook returns its input unchanged, so the channel set,
 * the alert before sending and the save decision stay as given. Subclasses can override single
 * hooks.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.policy.AbstractPolicyFilter;

import java.util.Set;

public class BasicAlertPolicyFilter extends AbstractPolicyFilter implements AlertPolicyFilter {
  public BasicAlertPolicyFilter() {
  }
  
  public boolean init(Plugin plugin) {
    return true;
  }

  public Set<AlertChannel> getAlertChannelSet(Alert alert, Set<AlertChannel> alertChannelSet) {
    return alertChannelSet;
  }

  public Alert beforeSendAlert(Alert alert, AlertChannel alertChannel) {
    return alert;
  }

  public boolean saveAlert(Alert alert, boolean save) {
    return save;
  }
}
