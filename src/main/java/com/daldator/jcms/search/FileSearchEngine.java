package com.daldator.jcms.search;

import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.handler.QueryHandler;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * FileSearchEngine interface to plug a search engine specialized on fileUrl. 
 * Implement this interface to plug a FileSearchEngine.
 */
public interface FileSearchEngine  {
  
  /**
   * Revision tag.
   */
  static public final String REVISION    = "$Revision: 26222 $";

  /**
   * Search a query handler. Return true if JCMS should setup a QueryResultSet
   * @param queryHandler query to process
   * @param userSet user data filter
   * @param rs Jcms result set
   * @return true if rs should be used
   */
  public boolean search(QueryHandler queryHandler, HashSet<? extends Publication> userSet, QueryResultSet rs, boolean doUnicityCheck);


  /**
   * Use the FileSearchEngine to return a map of file URLs, based only on user query.
   * @param qh queryHandler
   * @param rejectedStorages storages the results should not concern
   * @return linked hash map of string/Float
   */
  public LinkedHashMap<String, Float> search(QueryHandler qh, List<String> rejectedStorages);

  /**
   * Use the FileSearchEngine to return a map of file URLs, based only on user query.
   * @param qh queryHandler
   * @return linked hash map of string/Float
   */
  public LinkedHashMap<String, Float> search(QueryHandler qh);
  

  /**
   * @return total files count currently indexed. If the current engine is not available,
   * or if it does not support count, must return -1
   */
  public int getFileCount();

  /**
   * @return is engine is enabled and available
   */
  public boolean isAvailable();

}
