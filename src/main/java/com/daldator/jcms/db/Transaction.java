package com.daldator.jcms.db;

import org.hibernate.Session;

/**
 * A unit of work executed with a Hibernate session.
 *
 * @param <T> the object return in the transaction
 */
public interface Transaction<T> {
  
  /**
   * Executes the unit of work.
   * 
   * @param session the hibernate session which can be used to save/load object with Hibernate API
   * @return the result of the unit of work
   */
  public T execute(Session session);
  
}
