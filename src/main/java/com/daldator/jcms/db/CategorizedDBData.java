package com.daldator.jcms.db;

import java.util.Set;

/**
 * Interface for objects that can be associated with a categories and their hierarchy.
 *
 */
public interface CategorizedDBData extends DBData{

  /**
   * catIdSet holds the first-level categories and allCatIdSet also holds their ancestors. Each set
   * has its own setter, so changing catIdSet leaves allCatIdSet to be set separately.
   */
  public static final String REVISION = "$Revision: 25883 $";
  
  /**
   * Get the first level categories.
   * @return a set containing id of the first level categories.
   */
  public Set<String> getCatIdSet();

  /**
   * Set the first level categories.
   */
  public void setCatIdSet(Set<String> catIdSet);

  /**
   * Get all the categories associated with the object.<br> 
   * This set contains all categories from first level to the ancestor.
   * @return a set containing all the categories.
   */
  public Set<String> getAllCatIdSet();
  
  /**
   * Set all the categories associated with the object
   */
  public void setAllCatIdSet(Set<String> allCatIdSet);
}
