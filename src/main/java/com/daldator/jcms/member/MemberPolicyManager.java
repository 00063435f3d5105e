/*
 * Holds one shared instance that passes a member's status through each MemberPolicyFilter from
 * getPolicyFilters in turn, so each filter receives the status returned by the one before.
 */
package com.daldator.jcms.member;

import com.daldator.jcms.Member;
import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.MemberPolicyFilter;

/**
 * Manager for MemberPolicyFilter
 * 
 */
public class MemberPolicyManager extends AbstractPolicyManager<MemberPolicyFilter> {

  private static final MemberPolicyManager SINGLETON = new MemberPolicyManager();

  /**
   * Returns the unique instance of <code>MemberPolicyManager</code>.
   * 
   * @return the unique instance
   */
  public static final MemberPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    return "member-policy-filter";
  }

  private MemberPolicyManager() {
    // Nothing to do
  }

  public int getStatus(Member m, int status) {

    int currentStatus = status;
    for (MemberPolicyFilter filter : getPolicyFilters()) {
      try {
        currentStatus = filter.getStatus(m, currentStatus);
      } catch (Exception ex) {
        // A throwing filter goes to handleException and is skipped, keeping currentStatus: input
        // 1, one filter returning 2, then a throwing one, gives 2.
        handleException(ex, filter);
      }
    }

    return currentStatus;
  }

}
