package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.daldator.util.TreeNode;

import java.util.Collection;

/**
 * Used as mixin for {@link com.daldator.jcms.Category}.
 * <ul>
 *   <li>Ignores the children method used by the nested children categories:
 *     {@link #getTreeChildren()}<br>
 *   </li>
 * </ul>
 */
public  interface CategoryMixIn extends DataMixIn {

  /**
   * Ignoring the children keeps a category from serializing its nested subcategories.
   */
  @JsonIgnore
  Collection<? extends TreeNode> getTreeChildren();

}
