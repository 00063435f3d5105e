package com.daldator.jcms.db;

import java.io.Serializable;

/**
 * Interface for data that can be persisted in the DB.
 *
 */
public interface DBData extends Serializable{
  
  /**
   * The row id is null until the object is persisted. CacheUtil treats a null row id as not
   * cached.
   */
  public void setRowId(Long rowId);
  
  public Long getRowId();

}
