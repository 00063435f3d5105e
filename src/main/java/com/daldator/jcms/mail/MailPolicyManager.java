package com.daldator.jcms.mail;

import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.MailPolicyFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that runs the mail policy filters in the order given by getPolicyFilters().
 */
public class MailPolicyManager extends AbstractPolicyManager<MailPolicyFilter> {

  private static final MailPolicyManager SINGLETON = new MailPolicyManager();

  private MailPolicyManager() {
  }

  public static final MailPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    return "mail-policy-filter";
  }

  //----------------------------------------------------------------------
  // Filters actions
  //----------------------------------------------------------------------

  public boolean beforeSendMail(MailMessage mail, HashMap<String, Object> params) {
    for (MailPolicyFilter filter : getPolicyFilters()) {
      try {
        // The first filter refusing the mail stops the loop and cancels sending. A filter that
        // throws is handled and skipped, not counted as a refusal.
        if (!filter.beforeSendMail(mail, params)) {
          return false;
        }
      } catch (Exception e) {
        handleException(e, filter);
      }
    }

    return true;
  }

  public void afterSendMail(MailMessage mail, HashMap<String, Object> params) {
    for (MailPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.afterSendMail(mail, params);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
  }

  /**
   * Give a chance to the filters to change the message.
   *
   * @param mail   the processed {@link MailMessage}
   * @param accepted {@code false} if filtered
   * @param params the fetch parameters
   * @return {@code false} if message has been filtered
   */
  public boolean fetchMessage(final MailMessage mail, final boolean accepted, final Map<String, Object> params) {
    boolean result = accepted;
    for (MailPolicyFilter filter : getPolicyFilters()) {
      try {
        // Each filter sees the previous verdict and may overturn it. A filter that throws leaves
        // the current verdict unchanged.
        result = filter.fetchMessage(mail, result, params);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return result;
  }

}
