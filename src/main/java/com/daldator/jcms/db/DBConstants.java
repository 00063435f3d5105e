/*
 * Holds the constants shared across the DB layer: the fixed positions of properties in Hibernate
 * entity state arrays, the property names used in Criteria restrictions, and a few string keys and
 * a fetch size. It is an interface, so classes such as BasicDBListener implement it and use the
 * names unqualified. The position values are never checked at runtime. They must match the
 * property order in the Hibernate mappings, or the state readers pick up the wrong slot.
 */
package com.daldator.jcms.db;

/**
 * @see Data
 */
public interface DBConstants {
  
  public static final String REVISION = "$Revision: 130103 $";
  
  public static final String CHANNEL_JCMSDB_PROP = "channel.jcmsdb";

  /**
   * Position of a field into an hibernate mapping. These values are hard coded as we don't use reflection to fetch the index dynamically.
   */
  public static final int HIBERNATE_MAPPING_CDATE                    = 0;
  /**
   * BasicDBListener reads cdate, mdate, author, pstatus, pdate, edate and adate at indexes 0, 1,
   * 2, 3, 5, 6 and 7. Changing any of these values shifts what those helpers return.
   */
  public static final int HIBERNATE_MAPPING_MDATE                    = 1;
  public static final int HIBERNATE_MAPPING_AUTHOR                   = 2;
  public static final int HIBERNATE_MAPPING_PSTATUS                  = 3;
  public static final int HIBERNATE_MAPPING_WORKSPACE_ID             = 4;
  public static final int HIBERNATE_MAPPING_PDATE                    = 5;
  public static final int HIBERNATE_MAPPING_EDATE                    = 6;
  public static final int HIBERNATE_MAPPING_ADATE                    = 7;
  public static final int HIBERNATE_MAPPING_TITLE                    = 8;
  public static final int HIBERNATE_MAPPING_WORKFLOW_ID              = 9;
  public static final int HIBERNATE_MAPPING_UDATE                    = 10;
  public static final int HIBERNATE_MAPPING_MAJORVERSION             = 11;
  public static final int HIBERNATE_MAPPING_MINORVERSION             = 12;
  public static final int HIBERNATE_MAPPING_HASNOREADRIGHTS          = 13;
  public static final int HIBERNATE_MAPPING_TRACKED                  = 14;
  public static final int HIBERNATE_MAPPING_READERCOUNT              = 15;
  public static final int HIBERNATE_MAPPING_VOTECOUNT                = 16;
  public static final int HIBERNATE_MAPPING_VOTESCORE                = 17;
  public static final int HIBERNATE_MAPPING_MAININSTANCE_ID          = 18;
  public static final int HIBERNATE_MAPPING_MERGE_ID                 = 19;
  public static final int HIBERNATE_MAPPING_MERGE_DATE               = 20;
  public static final int HIBERNATE_MAPPING_HAS_ATTACH_WS            = 21;
  public static final int HIBERNATE_MAPPING_OPAUTHOR                 = 22;
  public static final int HIBERNATE_MAPPING_READ_ACK                 = 23;
  public static final int HIBERNATE_MAPPING_RESTRICTIVE_UPDATE_RIGHTS          = 24;
  /**
   * This is the highest index, 24, and not a count: positions 0 to 24 inclusive give 25 slots, so
   * a loop bounded by it must include the bound itself.
   */
  public static final int MAX_HIBERNATE_MAPPING_PUBLICATION          = HIBERNATE_MAPPING_RESTRICTIVE_UPDATE_RIGHTS;

  /**
   * Hibernate property names for Criteria restrictions; AbstractDBQueryBuilder filters on
   * AUTHOR_ID_FIELD against the author's id. Renaming a mapped property means changing the
   * matching string here.
   */
  public static final String ROW_ID_FIELD                 = "rowId";
  public static final String CDATE_FIELD                  = "cdate";
  public static final String MDATE_FIELD                  = "mdate";
  public static final String AUTHOR_ID_FIELD              = "authorId";
  public static final String OPAUTHOR_ID_FIELD            = "opAuthorId";
  public static final String WORKSPACE_ID_FIELD           = "workspaceId";
  public static final String WORKFLOW_ID_FIELD            = "workflowId";
  public static final String PSTATUS_FIELD                = "pstatus";

  /**
   * These are the names of the two category set properties, matching CategorizedDBData's catIdSet
   * and allCatIdSet accessors.
   */
  public static final String CATEGORIES_SET_FIELD         = "catIdSet";
  public static final String ALL_CATEGORIES_SET_FIELD     = "allCatIdSet";

  public static final String HAS_NO_READ_RIGHTS           = "hasNoReadRights";
  public static final String AUTH_GRP_SET_FIELD           = "authGrpIdSet";
  public static final String AUTH_MBR_SET_FIELD           = "authMbrIdSet";
  public static final String ATTACH_WS_SET_FIELD          = "attachWSIdSet";
  public static final String HAS_ATTACH_WS_FIELD          = "hasAttachWS";
  
  public static final String DBDATA_URID = "dbdata_";
  
  /**
   * A row count of 100 that fits the scrollFetchSize argument of
   * AbstractDBQueryBuilder.scroll(ScrollMode, int), which sets it on the criteria before
   * scrolling.
   */
  public static final int SCROLL_FETCH_SIZE = 100;
}
