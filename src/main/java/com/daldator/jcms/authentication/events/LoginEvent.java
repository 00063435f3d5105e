package com.daldator.jcms.authentication.events;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

/**
 * LoginEvent records the date of an authentication of a member (author, cdate). It is stored in
 * jcms-db only.
 */
public class LoginEvent extends Data implements DBData {

  /**
   * These names are the mapped property names used by the criteria and HQL in
   * AuthenticationEventManager, and they must match the mapping.
   */
  public static final class Fields {

    public static final String ROWID_COLUMN = "rowId";
    public static final String CDATE_COLUMN = "cdate";
    public static final String MDATE_COLUMN = "mdate";
    public static final String AUTHORID_COLUMN = "authorId";

  }

}
