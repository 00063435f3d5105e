/*
 * Context names and administration resource paths for access control lists. Resources are
 * slash-separated paths under "admin" for general administration or "admin-ws" for workspace
 * administration. AccessControlList uses these two prefixes to decide worker status.
 */
package com.daldator.jcms.accesscontrol;

public interface AccessControlConstants {

  /**
   * Context name with operational data of workspace.
   */
  public static final String CTXT_WORKSPACE = "workspace";

  /**
   * Context name of operational data.
   */
  static final String CTXT_DATA = "data";

  public static final String ADMIN_RESOURCE = "admin";

  public static final String WORKSPACE_ADMIN_RESOURCE = "admin-ws";

  public static final String WS_EDIT_RESOURCE = "admin/work/workspace";

  public static final String GRP_EDIT_RESOURCE = "admin/users/group";

  public static final String MBR_EDIT_RESOURCE = "admin/users/member";

  public static final String DBMBR_EDIT_RESOURCE = "admin/users/dbmember";

  public static final String WSMBR_EDIT_RESOURCE = "admin-ws/member-edit";

  public static final String WSGRP_EDIT_RESOURCE = "admin-ws/users/group";
}
