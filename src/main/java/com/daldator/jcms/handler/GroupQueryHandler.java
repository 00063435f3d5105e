/*
 * Builds a filtered set of groups from query-string parameters or setters. Parameters are parsed
 * into fields, and setGid and setWrkspc resolve their ids against the channel when they are set.
 * getResultSet and printParams then use the resolved parent group and workspace. getResultSet
 * narrows a starting set by intersecting it with the parent's children and with the forced
 * workspace's groups. It then applies member, workspace-filter and name selectors, which are
 * combined with AND.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Class GroupQueryHandler: Query handler class for <code>Group</code> objects.
 */
public class GroupQueryHandler extends AbstractQueryHandler<Group> {

  public static final String  REVISION   = "$Revision: 112713 $";

  private static final Logger logger     = Logger.getLogger(GroupQueryHandler.class);

  /**
   * Passed to Group.WorkspaceSelector, and ignored when empty.
   */
  String                      groupFilter;
  /**
   * Matched by Group.NameSelector in the user's language, and ignored when empty.
   */
  String                      groupText;

  String                      gid;

  /**
   * Resolved from gid in setGid; it stays null when the id matches no group, and then the parent
   * restriction is skipped.
   */
  private Group               parentGroup;

  @Override
  protected Logger getLogger() {
    return logger;
  }

  /**
   * constructor
   */
  public GroupQueryHandler() {
  }

  /**
   * constructor
   */
  public GroupQueryHandler(String queryString) {
    this(queryString, null);
  }

  /**
   * constructor
   */
  public GroupQueryHandler(String queryString, HttpServletRequest request) {
    init(queryString, request);
  }

  @Override
  protected void parseQueryStringParam(String key, String[] values) {
    // Only the first value of each parameter is used; unknown keys are ignored.
    if (key.equals("groupText")) {
      setGroupText(values[0]);
    } else if (key.equals("groupFilter")) {
      setGroupFilter(values[0]);
    } else if (key.equals("gid")) {
      setGid(values[0]);
    } else if (key.equals("wrkspc")) {
      setWrkspc(values[0]);
    }
  }

  @Override
  protected String printParams(QueryHandlerPrinter qhp) {
    if (Util.notEmpty(groupFilter)) {
      qhp.printParam("groupFilter", getGroupFilter());
    }
    if (Util.notEmpty(groupText)) {
      qhp.printParam("groupText", getGroupText());
    }
    // gid is printed only when it resolved to a group, so an unknown id is dropped from the
    // printed query.
    if (parentGroup != null) {
      qhp.printParam("gid", getGid());
    }
    if (getRefinedWorkspace() != null) {
      qhp.printParam("wrkspc", getRefinedWorkspace().getId());
    }
    return qhp.toString();
  }

  @Override
  public String toString() {
    return "loggedMember=[" + getLoggedMember() + "] "
         + "groupFilter=[" + getGroupFilter() + "] "
         + "groupText=[" + getGroupText() + "] "
         + "gid=[" + getGid() + "]";
  }

  public Set<Group> getResultSet() {
    return getResultSet(null);
  }

  public Set<Group> getResultSet(Comparator<? super Group> comp) {
    // Copies into a new set so the intersections below work on a fresh set; without a preset data
    // set, all groups of the channel are the starting point.
    Set<Group> resultSet = new HashSet<Group>(getDataSet() != null ? getDataSet() : channel.getDataSet(Group.class));
    if (parentGroup != null) {
      resultSet = (Set) Util.interSet(resultSet, parentGroup.getChildrenSet());
    }
    if (getRefinedWorkspace() != null) {
      resultSet = (Set) Util.interSet(resultSet, getRefinedWorkspace().getGroupSet());
    }
    List<DataSelector> filters = new ArrayList<DataSelector>();
    // The member selector is added unconditionally, so results are always limited by the logged
    // member whatever other parameters are set.
    filters.add(new Group.MemberSelector(loggedMember));
    if (Util.notEmpty(groupFilter)) {
      filters.add(new Group.WorkspaceSelector(groupFilter));
    }
    if (Util.notEmpty(groupText)) {
      filters.add(new Group.NameSelector(groupText, userLang));
    }
    // A group is kept only if every selector matches; comp is handed to JcmsUtil.select for
    // ordering.
    return JcmsUtil.select(resultSet, filters.size() == 0 ? null : new AndDataSelector(filters.toArray(new DataSelector[filters.size()])), comp);
  }

  public String getGroupFilter() {
    return groupFilter;
  }

  public void setGroupFilter(String filter) {
    groupFilter = filter;
  }

  public void setWrkspc(String id) {
    // An id that matches no workspace leaves the current workspace unchanged.
    Workspace workspace = channel.getWorkspace(id);
    if (workspace != null) {
      setWorkspace(workspace);
    }
  }

  /**
   * @return the workspace or <code>null</code> if not forced
   */
  public Workspace getRefinedWorkspace() {
    // A workspace that is set but not forced neither restricts the result set nor appears in the
    // printed parameters.
    return isWorkspaceForced() ? getWorkspace() : null;
  }

  /**
   * @return the groupText
   */
  public String getGroupText() {
    return this.groupText;
  }

  /**
   * @param groupText the groupText to set
   */
  public void setGroupText(String groupText) {
    this.groupText = groupText;
  }

  public String getGid() {
    return this.gid;
  }

  public void setGid(String gid) {
    this.gid = gid;
    // Resolved immediately, so the channel must be available when this is called.
    this.parentGroup = channel.getGroup(gid);
  }

  public Group getParentGroup() {
    return this.parentGroup;
  }

} // class
