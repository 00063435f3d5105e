/*
 * Declares the hooks, which PolicyManager sends to PublicationFollowerPolicyManager, for deciding
 * whether a member may follow a publication, whether follower notifications are sent, and whether
 * parents are searched.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;

import java.util.Map;

public interface PublicationFollowerPolicyFilter extends PolicyFilter {

  public boolean canFollow(Member m, Publication pub);
  
  public boolean sendFollowerNotification(Publication data, Map eventCtx);
  
  public boolean sendFollowerNotification(Member m, Publication data, Map eventCtx);
  
  public boolean searchParents(boolean defaultValue, Publication data, Map eventCtx);

}
