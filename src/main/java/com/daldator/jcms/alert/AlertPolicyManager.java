/*
 * Runs an alert through every AlertPolicyFilter returned by getPolicyFilters, in that order, for
 * three decisions: which channels receive it, which alert each channel sends, and whether it is
 * saved. Each method passes the value returned by one filter into the next and returns the final
 * value, so a filter sees the changes made before it. A filter that throws goes to
 * handleException, and the chain continues with the value from before that filter. One shared
 * instance is reached through getInstance.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.policy.AbstractPolicyManager;

import java.util.Set;

public class AlertPolicyManager extends AbstractPolicyManager<AlertPolicyFilter> {

  private static final AlertPolicyManager SINGLETON = new AlertPolicyManager();

  public static AlertPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    return "alert-policy-filter";
  }

  /**
   * Return the {@link Set} of {@link AlertChannel} which will be used to send
   * the given {@link Alert}.
   */
  public Set<AlertChannel> getAlertChannelSet(Alert a, Set<AlertChannel> alertChannelSet) {
    Set<AlertChannel> newSet = alertChannelSet;
    for (AlertPolicyFilter filter : getPolicyFilters()) {
      try {
        newSet = filter.getAlertChannelSet(a, newSet);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return newSet;
  }

  /**
   * Called before sending an alert to an {@link AlertChannel}.
   */
  public Alert beforeSendAlert(Alert a, AlertChannel alertChannel) {
    Alert newAlert = a;
    for (AlertPolicyFilter filter : getPolicyFilters()) {
      try {
        newAlert = filter.beforeSendAlert(newAlert, alertChannel);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return newAlert;
  }

  public boolean saveAlert(Alert newAlert, boolean saveAlert) {
    boolean newSaveAlert = saveAlert;
    for (AlertPolicyFilter filter : getPolicyFilters()) {
      try {
        newSaveAlert = filter.saveAlert(newAlert, newSaveAlert);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return newSaveAlert;
  }

}
