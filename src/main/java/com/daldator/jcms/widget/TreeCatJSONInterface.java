package com.daldator.jcms.widget;

import com.daldator.jcms.Category;

/**
 * Declares category-tree operations keyed by string ids, reading children and creating, renaming,
 * removing or moving categories, with every method returning a String result.
 */
public interface TreeCatJSONInterface {

  /**
   * @daldator.svn <code>$Revision: 19638 $</code>
   */
  public static final String REVISION = "$Revision: 19638 $";

  public String getChildren(String id);

  public String getChildren(String[] ids, String[] nodeIds);

  public String rename(String id, String name);

  public String addSubCat(String parentId, String name);

  public String addSiblingCat(String siblingId, String name);

  public String addCat(Category parentCat, String name);

  public String remove(String id);

  public String setParent(String id, String parentId);

}
