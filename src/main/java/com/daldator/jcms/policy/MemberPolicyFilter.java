/*
 * Declares a policy hook that takes a member and its current status and returns an int status.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Member;

public interface MemberPolicyFilter extends PolicyFilter {
  
  public static final String REVISION = "$Revision: 20745 $";

  int getStatus(Member member, int currentStatus);
  
}
