package com.daldator.jcms.fileprocessor.repository;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface of Indexing handler
 */
public interface RepositoryIndexer {
  /**
   * The base directory of the Lucene Index
   * @return the base directory where indexes are located
   */
  File getLuceneIndex();
  
  /**
   * Sets the base directory of Lucene Index
   * 
   * @param luceneIndex : the base directory of Lucene Index
   */
  void setLuceneIndex(File luceneIndex);
  
  /**
   * Remove a {@link File} from index
   * @param f : the {@link File} in the managed Directory
   * @param params parameters for node indexation management (ex: DROP_ALL), must not be null (but can
   *          be empty)
   * 
   */
  void removeFile(File f, Map<String, Object> params);
  
  /**
   * Add the file into the index with parameters
   * @param f file to add
   * @param directory, directory containing the file
   * @param params, parameters for node indexation management (ex: NODE_TYPE), must not be null (but
   *          can be empty)
   */
  void addFile(File f, File directory, Map<String, Object> params);
  
  /**
   * Is there any external url to construct
   * 
   * @return true if external URLs are provided for files
   */
  boolean provideExternalURLForFiles();
  
  /**
   * Tells the external URL of the given {@link File} like we have a "preview" home page for a jcms
   * Content or a "details" page of a UserFile.<br>
   * 
   * @param f concerned {@link File}
   * @param req the current request
   * @param r {@link Repository} where the given {@link File} is linked.
   * @return the push link for the given {@link File}, or <code>null</code> if no push link exists.
   */
  String getExternalURL(File f, HttpServletRequest req, Repository r);
  
}
