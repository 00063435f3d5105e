/*
 * Permissive PublicationFollowerPolicyFilter: init, canFollow, both sendFollowerNotification
 * overloads and searchParents all answer true regardless of member, publication, context map or
 * lastTry, so a subclass overrides only the checks it wants to restrict.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

import java.util.Map;

/**
 * A basic publication-follower policy filter
 * @version $Revision: 64085 $
 */
public class BasicPublicationFollowerPolicyFilter extends AbstractPolicyFilter implements PublicationFollowerPolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 64085 $";
  
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }
  
  @Override
  public boolean canFollow(Member member, Publication pub) {
    return true;
  }
  
  @Override
  public boolean sendFollowerNotification(Publication pub, Map contextParams) {
    return true;
  }
  
  @Override
  public boolean sendFollowerNotification(Member currentMember, Publication pub, Map contextParams) {
    return true;
  }
  
	/**
	 * Even with lastTry set the answer stays true; none of the arguments is read.
	 */
	public boolean searchParents(boolean lastTry, Publication pub, Map contextParams) {
		return true;
	}
  
}
