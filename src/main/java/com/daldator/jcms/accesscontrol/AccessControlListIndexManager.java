/*
 * Keeps, in memory, which groups use each access control list, inside a lazily created singleton;
 * the set helpers come from AbstractIndexManager. AccessControlList.getGroupSet and updateGroupSet
 * both go through this index, so group links are not stored on the lists.
 */
package com.daldator.jcms.accesscontrol;

import com.daldator.jcms.AbstractIndexManager;
import com.daldator.jcms.Group;

import java.util.Set;

public class AccessControlListIndexManager extends AbstractIndexManager {

  public static final String REVISION = "$Revision: 28391 $";

  // ************************************************************
  // In memory indexes
  // ************************************************************

  // Singleton pattern
  private static AccessControlListIndexManager singleton = null;

  /**
   * Synchronized, so concurrent first calls still create only one instance.
   */
  public static synchronized AccessControlListIndexManager getInstance() {
    if (singleton == null) {
      singleton = new AccessControlListIndexManager();
    }
    return singleton;
  }

  private AccessControlListIndexManager() {
    super();
  }

  // ************************************************************
  // Index
  // ************************************************************

  private java.util.Map<AccessControlList, Set<Group>> groupSetIndex = new java.util.HashMap<>();

  /**
   * Maps each list to the groups recorded for it through addGroup.
   */
  public Set<Group> getGroupSet(AccessControlList key) {
    return getIndexWithSet(groupSetIndex, key);
  }

  public boolean addGroup(AccessControlList key, Group value) {
    return addIndexWithSet(groupSetIndex, key, value);
  }

  public boolean removeGroup(AccessControlList key, Group value) {
    return removeIndexWithSet(groupSetIndex, key, value);
  }

}
