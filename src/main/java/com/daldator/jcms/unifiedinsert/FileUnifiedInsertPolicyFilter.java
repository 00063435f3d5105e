package com.daldator.jcms.unifiedinsert;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.policy.BasicUnifiedInsertPolicyFilter;

import java.util.Set;

/**
 * File UnifiedInsertPolicyFilter implementation
 */
public class FileUnifiedInsertPolicyFilter extends BasicUnifiedInsertPolicyFilter {
  
  @Override
  public Set<MenuItem> updateMenuItemSet(InsertionContext ctx, Set<MenuItem> items) {
    // Items pass unchanged only for a logged member who can publish some FileDocument. A null
    // context also drops the "file" item, and the given set is changed in place.
    if (ctx != null && //
        ctx.isLogged() && //
        ctx.getLoggedMember().canPublishSome(FileDocument.class)) {
      return items;
    }
    
    // Remove item from the set if the logged user cannot publish any FileDocument
    items.removeIf(item -> item.getId().equals("file"));
    return items;
  }
  
}
