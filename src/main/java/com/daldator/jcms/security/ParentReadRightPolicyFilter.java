package com.daldator.jcms.security;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.policy.BasicRightPolicyFilter;
import com.daldator.util.TreeNode;

/**
 * The ParentReadRightPolicyFilter can be used to give to a publication, the same READ rights as its parent in the SiteMap.
 * e.g in programs, this policy can be used to give to session, the same rights as its related program.
 * try to check its parent rights if exists otherwise do as its mother
 */
public class ParentReadRightPolicyFilter extends BasicRightPolicyFilter {
  
  /**
   * When null, every publication goes through the parent check; otherwise only instances of this
   * class or its subclasses do.
   */
  final Class<? extends Publication> controlledClazz;
  
  public ParentReadRightPolicyFilter() {
    controlledClazz = null;
  }
  
  public ParentReadRightPolicyFilter(Class<? extends Publication> controlledClazz) {
    this.controlledClazz = controlledClazz;
  }
  
  @Override
  public boolean canBeReadBy(boolean rightPolicyResult, Publication pub, Member member, boolean strict) {
    // This filter can only turn a grant into a refusal: a refusal or a null publication is
    // returned unchanged.
    if (!rightPolicyResult || pub == null) {
      return rightPolicyResult;
    }
    if (controlledClazz != null && !controlledClazz.isAssignableFrom(pub.getClass())) {
      return super.canBeReadBy(rightPolicyResult, pub, member, strict);
    } 
    
    TreeNode treeParent = pub.getTreeParent();
    // Only a Publication parent is consulted, and its own read check replaces the result for this
    // publication.
    if (treeParent != null && treeParent instanceof Publication) {
      return ((Publication)treeParent).canBeReadBy(member, strict);
    }
    return super.canBeReadBy(rightPolicyResult, pub, member, strict);
  }
}
