/*
 * Declares policy hooks for narrowing an alert's channel set, deciding whether the alert is saved,
 * and replacing it before each channel sends it.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.policy.PolicyFilter;

import java.util.Set;

public interface AlertPolicyFilter extends PolicyFilter {

  public Set < AlertChannel > getAlertChannelSet(Alert alert, Set < AlertChannel > alertChannelSet);

  public boolean saveAlert(Alert alert, boolean doSave);

  public Alert beforeSendAlert(Alert alert, AlertChannel alertChannel);

}
