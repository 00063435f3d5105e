/*
 * Holds a right over categories: the publish, update-other and delete-other flags kept by
 * DataRight, limited to a set of root categories and everything below them, plus a mode telling
 * whether the right applies to groups, members or both. Each can* method answers a null argument
 * with the bare flag. It refuses any data that is not a Category, then checks the flag, and only
 * then walks the roots through checkCategory.
 */
package com.daldator.jcms;

import com.daldator.util.Util;

import java.util.HashSet;

public class CategoryRight extends DataRight {
  
  public static final String REVISION = "$Revision: 34232 $";
  
  public static final int GROUP_AND_MEMBER = 0;
  public static final int MEMBER_ONLY      = 1;
  public static final int GROUP_ONLY       = 2;
    
  HashSet<Category> roots;
  int mode = GROUP_AND_MEMBER;
  
  public CategoryRight() {
    super();
  }
  
  public CategoryRight(HashSet<Category> roots, 
                       int mode, 
                       boolean publish,
                       boolean updateOther,
                       boolean deleteOther,
                       Member author,
                       DataExtension ext) {
    super(publish,
          updateOther,
          deleteOther,
          author,
          ext);
    this.roots = roots;
    this.mode  = mode;
  }
  
  /**
   * Copies the roots reference, so the new right and the source share one set and addRoots on
   * either changes both.
   */
  public CategoryRight(CategoryRight right) {
    super(right);
    this.roots      = right.roots;
    this.mode       = right.mode;
  }
  
  /**
   * True when cat is one of the roots by reference or has one as ancestor; with roots {A} and cat
   * C whose parent B sits under A, the hasAncestor test gives true. roots must be non-null here,
   * and an empty set gives false.
   */
  boolean checkCategory(Category cat) {
    for(Category root : roots) {
      if (cat == root || cat.hasAncestor(root)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Testing the flag before the cast and the root walk means a disabled right never scans the
   * roots; a null argument asks about the flag alone, with no category scope.
   */
  public boolean canPublish(Data d) {
    if (d == null) {
      return this.publish;
    }
    if (!(d instanceof Category)) {
      return false;
    }
    if (!this.publish) {
      return false;
    }
    Category cat = (Category)d;
    return checkCategory(cat);
  }
  
  public boolean canUpdateOther(Data d) {
    if (d == null) {
      return this.updateOther;
    }
    if (!(d instanceof Category)) {
      return false;
    }
    if (!this.updateOther) {
      return false;
    }
    Category cat = (Category)d;
    return checkCategory(cat);
  }
  
  public boolean canDeleteOther(Data d) {
    if (d == null) {
      return this.deleteOther;
    }
    if (!(d instanceof Category)) {
      return false;
    }
    if (!this.deleteOther) {
      return false;
    }
    Category cat = (Category)d;
    return checkCategory(cat);
  }
  
  public void addRoots(HashSet<Category> a_roots) {
    if (a_roots == null) {
      return;
    }
    if (this.roots == null) {
      this.roots = new HashSet<Category>();
    }
    this.roots.addAll(a_roots);
  }
  
  public boolean isMemberOnly() {
    return mode == MEMBER_ONLY;
  }
  
  public boolean isGroupOnly() {
    return mode == GROUP_ONLY;
  }
  
  public boolean isGroupAndMember() {
    return mode == GROUP_AND_MEMBER;
  }
  
  public HashSet<Category> getRoots() {
    return roots;
  }

  public void setRoots(HashSet<Category> roots) {
    this.roots = roots;
    Util.cleanCollection(this.roots);
  }
  
  public int getMode() {
    return mode;
  }
  
  public void setMode(int mode) {
    this.mode = mode;
  }
  
  public String toString() {
    return super.toString() + " [mode:" + this.mode + "] [roots:" + JcmsUtil.dataListToString(this.roots, ",") + "]";
  }
}
