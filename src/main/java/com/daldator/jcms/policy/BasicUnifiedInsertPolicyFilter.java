/*
 * Leaves the unified-insert menu untouched: updateMenuItemSet returns the same set reference it
 * receives, with no items added or removed, and ignores the insertion context.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.unifiedinsert.InsertionContext;
import com.daldator.jcms.unifiedinsert.MenuItem;

import java.util.Set;

/**
 * Basic implementation of UnifiedInsertPolicyFilter
 */
public class BasicUnifiedInsertPolicyFilter extends AbstractPolicyFilter implements UnifiedInsertPolicyFilter {

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<MenuItem> updateMenuItemSet(InsertionContext ctx, Set<MenuItem> set) {
    return set;
  }
}
