package com.daldator.jcms.archive;

import com.daldator.jcms.Publication;

import java.util.Set;

/**
 * Pluggable archive indexer, chosen by hook.archive-engine.class and built by ArchiveManager
 * through an accessible no-argument constructor.
 */
public interface ArchiveEngine {

  public static final String REVISION = "$Revision: 107554 $";

  /**
   * This method is called in ArchiveManager.init()
   */
  public void init() throws Exception;
  
  /**
   * This method will be called from ArchiveManager.archivePublication()
   * You should parse publication and archivePublication's properties and save content 
   * somewhere
   */
  public void indexPublication(Publication publication, ArchivedPublication archivedPublication) throws Exception;
  
  /**
   * Return the rowId of all ArchivedPublication indexed for queryString
   */
  public Set<Long> search(String queryString, String fields);

  /**
   * This method will be called when an archive is deleted, in order to remove
   * its index data
   */
  public void deleteArchiveIndex(ArchivedPublication archivedPublication);
}
