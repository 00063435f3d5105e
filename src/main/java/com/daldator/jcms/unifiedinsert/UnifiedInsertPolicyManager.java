/*
 * Singleton that applies its registered unified-insert policy filters one after another to a menu
 * item set. Each filter receives the set returned by the previous one. The constructor registers
 * the file filter.
 */
package com.daldator.jcms.unifiedinsert;

import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.UnifiedInsertPolicyFilter;

import java.util.Set;

public final class UnifiedInsertPolicyManager extends AbstractPolicyManager<UnifiedInsertPolicyFilter>{

  // -------------------------------------------------------------------------
  // Singleton Methods
  // -------------------------------------------------------------------------  
  
  private final static UnifiedInsertPolicyManager SINGLETON = new UnifiedInsertPolicyManager();
  
  public final static UnifiedInsertPolicyManager getInstance() {
    return SINGLETON;
  }
  
  // -------------------------------------------------------------------------
  // Constructor
  // -------------------------------------------------------------------------
  
  private UnifiedInsertPolicyManager() {
    addPolicyFilter(new FileUnifiedInsertPolicyFilter());
  }

  @Override
  protected String getStatusXmlTagName() {
    // Names the element used for this manager in status XML.
    return "unifiedinsert-policy-filter";
  }
  
  // -------------------------------------------------------------------------
  // Unified Insert Policy Methods
  // -------------------------------------------------------------------------
  
  public Set<MenuItem> updateMenuItemSet(InsertionContext ctx, Set<MenuItem> set) {
    Set<MenuItem> result = set;
    for(UnifiedInsertPolicyFilter filter : getPolicyFilters()) {
      // A filter that throws is passed to handleException and skipped. The last successfully
      // returned set goes on to the next filter, so one failure does not stop the rest.
      try {
        result = filter.updateMenuItemSet(ctx, result);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return result;
  }
}
