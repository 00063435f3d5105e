package com.daldator.jcms.policy;

import com.daldator.jcms.unifiedinsert.InsertionContext;
import com.daldator.jcms.unifiedinsert.MenuItem;

import java.util.Set;

/**
 * Policy filters used in the context of the unified inserted (manual) link management.
 */
public interface UnifiedInsertPolicyFilter extends PolicyFilter {

  /**
   * updateMenuItemSet receives the current menu item set and returns the set to use in its place.
   */
  String REVISION = "$Revision: 102689 $";

  /**
   * Update the UI menu item set.
   */
  public Set<MenuItem> updateMenuItemSet(InsertionContext ctx, Set<MenuItem> menuItemSet);

}
