/*
 * Keeps two in-memory indexes for category manage rights, one from each Group and one from each
 * Member to a set of Category objects. Each add, remove and get method only picks the matching map
 * and passes its arguments to the helpers inherited from AbstractIndexManager. Every caller goes
 * through getInstance, so all of them share the same two maps.
 */
package com.daldator.jcms;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manage the index for Group and Member access to category manageRights.
 */
class CategoryManageRightsIndexManager extends AbstractIndexManager {
  
  //-
  //- INITIALIZATION SECTION
  //-
  
  // Singleton
  
  private static CategoryManageRightsIndexManager singleton;
  
  // Private constructor, use private static instance
  
  private CategoryManageRightsIndexManager() {
    super();
  }
  
  /**
   * Synchronized so that two threads making the first call at once cannot each build an instance
   * and end up working on different maps.
   */
  public static synchronized CategoryManageRightsIndexManager getInstance() {
    if (singleton == null) {
      singleton = new CategoryManageRightsIndexManager();
    }
    return singleton;
  }
  
  // Init index data

  private Map<Group, Set<Category>> groupCategorySetIndex = new ConcurrentHashMap<Group, Set<Category>>();
  /**
   * ConcurrentHashMap lets several threads reach the maps themselves without an outside lock.
   */
  private Map<Member, Set<Category>> memberCategorySetIndex = new ConcurrentHashMap<Member, Set<Category>>();
  
  //-
  //- INDEX MANAGEMENT SECTION
  //-
  
  // Categories list update
  
  void addGroupCategory(Group grp, Category cat) {
    addIndexWithSet(groupCategorySetIndex, grp, cat);
  }
  
  void removeGroupCategory(Group grp, Category cat) {
    removeIndexWithSet(groupCategorySetIndex, grp, cat);
  }
  
  void addMemberCategory(Member mbr, Category cat) {
    addIndexWithSet(memberCategorySetIndex, mbr, cat);
  }
  
  void removeMemberCategory(Member mbr, Category cat) {
    removeIndexWithSet(memberCategorySetIndex, mbr, cat);
  }
  
  Set<Category> getCategorySet(Member mbr) {
    return getIndexWithSet(memberCategorySetIndex, mbr);
  }
  
  Set<Category> getCategorySet(Group grp) {
    return getIndexWithSet(groupCategorySetIndex, grp);
  }
}
