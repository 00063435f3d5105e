/*
 * Shared names and numbers for workflow description XML: element and attribute names for
 * workflows, states, actions, transitions and roles, the ids of named workflows, and the integer
 * publication statuses. Types that implement the interface can use the constants without
 * qualifying them.
 */
package com.daldator.jcms;

public interface WorkflowConstants {

  /** Channel relative directory containing workflow description files (XML). */
  public static final String WF_DIR = "workflows";

  /**
   * Several attribute constants share one string: WF_TYPE, STATE_TYPE and ACTION_TYPE are all
   * "type", and WF_ID, ROLE_GRPID and ROLE_MBRID are all "id". Which element the attribute sits on
   * decides what it means.
   */
  public static final String WF_ELT_NAME = "workflow";

  /**
   * An int, unlike the string names around it; WF_VERSION holds the attribute name "version".
   */
  public static final int WF_VERSION_VALUE = 5;

  public static final String WF_VERSION = "version";

  public static final String WF_LABEL = "label";

  public static final String WF_ID = "id";

  public static final String WF_INIT = "init";

  public static final String WF_TYPE = "type";

  public static final String WF_MDATE = "mdate";

  public static final String STATE = "state";

  public static final String STATESPE = "specialstate";

  public static final String STATE_PSTATUS = "pstatus";

  public static final String STATE_DURATION = "duration";

  public static final String STATE_TARGETPSTATUS = "targetPstatus";

  public static final String STATE_REMINDER = "reminder";

  public static final String STATE_DESCRIPTION = "description";

  public static final String STATE_COLOR = "color";

  public static final String STATE_LABEL = "label";

  public static final String STATE_TYPE = "type";

  public static final String ACTION = "action";

  public static final String ACTION_WHEN = "when";

  public static final String ACTION_TYPE = "type";

  public static final String ACTION_REPEAT = "repeat";

  public static final String TRANSITION = "transition";

  public static final String TRANSITION_SOURCE = "source";

  public static final String TRANSITION_TARGET = "target";

  /**
   * Same string as ROLE_ID, so a transition and a role both use the "roleId" attribute.
   */
  public static final String TRANSITION_ROLEID = "roleId";

  public static final String TRANSITION_GROUP = "group";

  public static final String ROLE = "role";

  public static final String ROLE_NAME = "name";

  public static final String ROLE_DESCRIPTION = "description";

  public static final String ROLE_ID = "roleId";

  public static final String ROLE_GROUP = "group";

  public static final String ROLE_MEMBER = "member";

  public static final String ROLE_GRPID = "id";

  public static final String ROLE_MBRID = "id";

  public static final String ROLE_WEIGHT = "weight";

  public static final String ROLE_TYPE = "isPourcentage";

  public static final String WF_DEFAULT_ID = "minimal";

  public static final String WFTYPE_PUBLISH = "publish";

  public static final String WFTYPE_PROCESS = "process";

  public static final String WF_ATTACHMENT_ID = "filedocument";

  public static final String WF_BASIC_ID = "basic";

  public static final String WF_MODERATION_ID = "wfmoderation";

  /**
   * The statuses as declared run in ascending order: draft and scheduled are below zero, published
   * is exactly zero, and expired and archived are above zero.
   */
  public static final int DEFAULT_DRAFT_PSTATUS = -100;

  public static final int SCHEDULED_PSTATUS = -10;

  public static final int PUBLISHED_PSTATUS = 0;

  public static final int EXPIRED_PSTATUS = 10;

  public static final int ARCHIVED_PSTATUS = 20;

  public static final int TRASHED_PSTATUS = 1884;

  /**
   * Integer.MAX_VALUE, so it sorts above every other status declared here, trashed included.
   */
  public static final int UNKNOWN_PSTATUS = Integer.MAX_VALUE;

  /** Influence the isTransitionAllowed method to include all Workflows */
  public static final String ALL_WF = "__allwf__";
}
