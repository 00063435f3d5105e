/*
 * Keeps an in-memory index for category use rights, from each Group and from each Member to its
 * set of Category objects. The add, remove and get methods only choose the map and pass their
 * arguments to helpers inherited from AbstractIndexManager. Its layout matches the manage-rights
 * index, but its maps are separate, so an entry here says nothing about manage rights.
 */
package com.daldator.jcms;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manage the index for Group and Member access to category rights.
 */
class CategoryUseRightsIndexManager extends AbstractIndexManager {

  //-
  //- INITIALIZATION SECTION
  //-
  
  // Singleton
  
  private static CategoryUseRightsIndexManager singleton;
  
  // Private constructor, use private static instance
  
  private CategoryUseRightsIndexManager() {
    super();
  }
  
  /**
   * Synchronized lazy creation keeps to one shared instance, and so one pair of maps, even when
   * the first calls come at the same time.
   */
  public static synchronized CategoryUseRightsIndexManager getInstance() {
    if (singleton == null) {
      singleton = new CategoryUseRightsIndexManager();
    }
    return singleton;
  }
  
  // Init index data

  private Map<Group, Set<Category>> groupCategorySetIndex = new ConcurrentHashMap<Group, Set<Category>>();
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
