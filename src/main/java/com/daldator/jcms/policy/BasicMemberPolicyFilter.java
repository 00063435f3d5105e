package com.daldator.jcms.policy;

import com.daldator.jcms.Member;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

/**
 * Basic implementation of {@link MemberPolicyFilter}. Implement methods return the same value as the
 * input value. Subclass could extend this class to implement only the need
 * policies to handle.
 */
public class BasicMemberPolicyFilter extends AbstractPolicyFilter implements MemberPolicyFilter, PluginComponent {
  
  public static final String REVISION = "$Revision: 20745 $";
  
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }
  
  @Override
  public int getStatus(Member member, int status) {
    return status;
  }
}
