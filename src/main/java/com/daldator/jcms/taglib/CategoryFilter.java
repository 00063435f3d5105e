/*
 * Decides whether a member is kept from a category: a null or READ filter tests read rights, while
 * USE and MANAGE test the member's rights and always filter a null member.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Category;
import com.daldator.jcms.Member;

public enum CategoryFilter {
  READ,
  USE,
  MANAGE;
  

  public static boolean isFiltered(Category useCategory, Member member, CategoryFilter filter) {
    if (filter == null) {
      return !useCategory.canBeReadBy(member);
    }

    switch (filter) {
    case USE:
      return member == null || !member.canUseCategory(useCategory);
    case MANAGE:
      return member == null || !member.canManageCategory(useCategory);
    case READ:
    default:
      return !useCategory.canBeReadBy(member);
    }

  }
  

}
