package com.daldator.jcms.search;

import com.daldator.jcms.Category;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.handler.QueryHandler;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * This interface defined the API for all CategorySearchEngine implementation.
 * 
 */
public interface CategorySearchEngine {
  /**
   * Implementations receive category changes through add, update and delete, for one category or a
   * collection. search writes into the given QueryResultSet and reports success through its
   * boolean result.
   */
  public static final String REVISION = "$Revision: 107554 $";
  
  /**
   * Add a newly created Category
   * 
   * @param cat  Category to add to the CategorySearchEngine
   */
  public void add(Category cat);
  
  /**
   * Update an existing Category
   * 
   * @param cat  Category to be updated
   */
  public void update(Category cat);
  
  /**
   * Delete a Category
   * 
   * @param cat  Category to delete from the CategorySearchEngine
   */
  public void delete(Category cat);
  
  /**
   * Add a bunch of newly created Category
   * 
   * @param catColl  Collection of Category to add
   */
  public void add(Collection<Category> catColl);
  
  /**
   * Update a bunch of Category
   * 
   * @param catColl  Collection of Category to update
   */
  public void update(Collection<Category> catColl);
  
  /**
   * Delete a bunch of Category
   * 
   * @param catColl  Collection of Category to delete
   */
  public void delete(Collection<Category> catColl);
  
  /**
   * Return the date where the document has been indexed
   * 
   * @param cat  Category for which we want to know previous indexation date
   */
  public Date getIndexingDate(Category cat);
  
  /**
   * Search Category using the given query
   * 
   * @param queryHandler      QueryHandler to use
   * @param userPublications  Set of publications available to the user
   * @param result            QueryResultSet object where result will be written
   * 
   * @return false on error, true if everything done correctly
   */

  public boolean search(QueryHandler queryHandler, HashSet<? extends Publication> userPublications, QueryResultSet result);
  
}
