package com.daldator.jcms.search;

import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.handler.QueryHandler;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * The PublicationSearchEngine interface holds all method related to the Lucene
 * indices management for the Publication indices. This interface is necessary
 * to support a smooth Lucene version update (for incompatible Index as exemple)
 */
public interface PublicationSearchEngine {

  public static final String REVISION = "$Revision: 107554 $";

  public void add(Publication data);

  public void update(Publication data);

  public void delete(Publication data);

  /**
   * The wildcard accepts collections of any Publication subtype.
   */
  public void add(Collection<? extends Publication> dataCollection);

  public void update(Collection<? extends Publication> dataCollection);

  public void delete(Collection<? extends Publication> dataCollection);

  public Date getIndexingDate(Publication data);

  /**
   * Adds matches to result and returns whether this engine handled the search. previousResult is
   * the set being refined.
   */
  public boolean search(QueryHandler query, HashSet<? extends Publication> previousResult, QueryResultSet result);

  /**
   * Search for document given in arguments qh and return the score HashMap <id,
   *           score>
   *
   * @param qh the Query Handler used to search
   * @return LinkedHashMap the score HashMap <id, score>
   */
  public LinkedHashMap<String, Float> search(QueryHandler qh);

}
