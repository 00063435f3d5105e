/*
 * Holds member search criteria and the settings for paging and sorting. The criteria come from
 * query-string keys or from direct setter calls, and printParams writes them back out as
 * parameters. A criterion setter stores its value and clears isMissingCriteria when that value
 * narrows the search, so callers can tell a filtered query from an empty one. Group ids are looked
 * up through channel into groupSet and groupOffSet. Depending on the setter, the looked-up groups
 * are added to the current set or replace it.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractMemberQueryHandler<E> extends AbstractQueryHandler<E> {

  /**
   * gid keeps the raw id, while the group it resolves to is added to groupSet rather than
   * replacing it.
   */
  String             gid;
  String[]           gids;
  String[]           gidsOff;

  Boolean          exactGroup;
  String             text;
  /**
   * -1 means no usage filter, and both setUsage and printParams treat it as unset.
   */
  int                usage = -1;
  Boolean        enabled;
  Boolean externalAuth;
  Boolean        guest;
  
  protected Set<Group>  groupSet     = new HashSet<Group>();
  protected Set<Group>  groupOffSet  = new HashSet<Group>();

  protected String   sort        = "cdate";
  protected boolean  reverse     = false;
  protected int      pageStart   = 0;  
  protected int      pageSize    = 10; // Default behavior
  protected boolean  pagerAll    = false;
  /**
   * Starts true and is only ever set to false by the setters below; nothing here sets it back to
   * true.
   */
  protected boolean  isMissingCriteria = true;

  protected void parseQueryStringParam(String key, String[] value) {
    // The base init passes only entries with a non-null key and at least one value, so value[0]
    // can be read here. A boolean that fails to parse keeps the current value, or falls back to
    // false for exactGroup and true for the others when none was set. A usage that fails to parse
    // becomes -1. Both "guest" and "guests" set the same field, and unknown keys are left for
    // subclasses.
    if (key.equals("text"))            { setText            (value[0] ); }
    else if (key.equals("gid"))        { setGid             (value[0] ); }
    else if (key.equals("gids"))       { setGids            (value    ); }
    else if (key.equals("gidsOff"))    { setGidsOff         (value    ); }
    else if (key.equals("exactGroup")) { setExactGroup      (Util.toBoolean(value[0], getExactGroup() != null ? getExactGroup() : false)); }
    else if (key.equals("usage"))      { setUsage           (Util.toInt(value[0], -1)); }
    else if (key.equals("wrkspc"))     { setWrkspc          (value[0] ); }
    else if (key.equals("enabled"))    { setEnabled         (Util.toBoolean(value[0], getEnabled() != null ? getEnabled()       : true)); }
    else if (key.equals("externalAuth")){setExternalAuth    (Util.toBoolean(value[0], getExternalAuth() != null ? getExternalAuth()       : true)); }
    else if (key.equals("guests") || key.equals("guest")) { setGuest           (Util.toBoolean(value[0], getGuest() != null ? getGuest()            : true)); }
  }

  @Override
  protected String printParams(QueryHandlerPrinter printer) {
    // Each criterion is printed only when it is set, using the keys that parseQueryStringParam
    // reads, so the output parses back into the same criteria.
    if (Util.notEmpty(getText()))          { printer.printParam("text"    , getText()); }
    if (Util.notEmpty(getGid()))           { printer.printParam("gid"     , getGid()); }
    if (Util.notEmpty(getGids()))          { printer.printParam("gids"    , getGids()); }
    if (Util.notEmpty(getGidsOff()))       { printer.printParam("gidsOff" , getGidsOff()); }
    if (getExactGroup() != null)           { printer.printParam("exactGroup", String.valueOf(getExactGroup())); }
    // The workspace is printed only when it is forced, because getRefinedWorkspace returns null
    // otherwise.
    if (getRefinedWorkspace() != null)     { printer.printParam("wrkspc"  , getRefinedWorkspace().getId()); }
    if (getUsage() != -1)                  { printer.printParam("usage"   , getUsage()); }
    if (getEnabled() != null)              { printer.printParam("enabled" , String.valueOf(getEnabled())); }
    if (Util.notEmpty(getExternalAuth()))  { printer.printParam("externalAuth" , getExternalAuth()); }
    if (getGuest() != null)                { printer.printParam("guest"   , String.valueOf(getGuest())); }
    
    return printer.toString();
  }
  
  public String toString() {
    return  MessageFormat.format("loggedMember=[{0}]", getLoggedMember()       )
            + MessageFormat.format(" text=[{0}]"      , getText()               )
            + MessageFormat.format(" groups=[{0}]"    , JcmsUtil.dataListToString(groupSet, ","))
            + MessageFormat.format(" groupsOff=[{0}]" , JcmsUtil.dataListToString(groupOffSet, ","))
            + (getExactGroup() != null ? MessageFormat.format(" exactGroup=[{0}]", getExactGroup()) : "")
            + MessageFormat.format(" usage=[{0}]"     , usage                   )
            + (getEnabled() != null ? MessageFormat.format(" enabled=[{0}]", getEnabled()) : "")
            + MessageFormat.format(" externalAuth=[{0}]", getExternalAuth())
            + (getGuest() != null ? MessageFormat.format(" guest=[{0}]", getGuest()) : "");
  }

  //
  // Accessors
  //

  public String getText() {
    return text;
  }

  public void setText(String text) {
    // Text is trimmed, and null or blank text still counts as a criterion.
    this.text = text != null ? text.trim() : null;
    isMissingCriteria = false;
  }

  public String getGid() {
    return gid;
  }

  public void setGid(String gid) {
    this.gid = gid;
    // If the id does not resolve to a group, gid is still stored but groupSet and
    // isMissingCriteria are left unchanged.
    Group group = channel.getGroup(gid);
    if (group != null) {
      this.groupSet.add(group);
      isMissingCriteria = false;
    }
  }

  public String[] getGids() {
    return gids;
  }
  
  public void setGids(String[] gids) {
    this.gids = gids;
    // Replaces groupSet entirely, which drops any group added earlier by setGid. When a query
    // string has both gid and gids, which groups remain depends on the order the entries are
    // visited.
    groupSet = (Set) channel.getDataSet(gids, Group.class, true);
    if (Util.notEmpty(groupSet)) {
      isMissingCriteria = false;
    }
  }

  public void setGroupSet(Set<Group> groupSet) {
    // Unlike setGids, this counts as a criterion even for an empty set.
    this.groupSet = groupSet;
    this.isMissingCriteria = false;
  }

  public Set<Group> getGroupSet() {
    return groupSet;
  }

  public void setUsage(int usage) {
    this.usage = usage;
    // Only -1 means no filter; every other value, negative ones included, counts as a criterion.
    if (this.usage != -1) {
      isMissingCriteria = false;
    }
  }

  public int getUsage() {
    return usage;
  }

  public void setWrkspc(String wrkspcId) {
    // An id that does not match a workspace is ignored, and the current workspace stays.
    Workspace workspace = channel.getWorkspace(wrkspcId);
    if (workspace != null) {
      setWorkspace(workspace);
    }
  }

  @Override
  public void setWorkspace(Workspace workspace) {
    super.setWorkspace(workspace);
    // A workspace counts as a criterion only when it is forced.
    if (getRefinedWorkspace() != null) {
      isMissingCriteria = false;
    }
  }

  public Workspace getRefinedWorkspace() {
    if(isWorkspaceForced()) {
      return getWorkspace();
    }
    return null;
  }

  public String[] getGidsOff() {
    return gidsOff;
  }
  
  public void setGidsOff(String... gidsOff) {
    // The ids go through HttpUtil.validateStringValues with a pattern of an optional leading $
    // followed by letters, digits, underscore, hyphen or dot. What is stored and looked up is that
    // call's result, not the raw input.
    this.gidsOff = HttpUtil.validateStringValues(gidsOff, "^\\$?[0-9a-zA-Z_\\-\\.]+$");
    // Like setGids, this replaces the whole excluded set.
    groupOffSet = (Set)channel.getDataSet(this.gidsOff, Group.class, false);
    if (Util.notEmpty(groupOffSet)) {
        isMissingCriteria = false;
    }
  }

  public void setGroupOffSet(Set<Group> groupOffSet) {
    this.groupOffSet = groupOffSet;
    this.isMissingCriteria = false;
  }

  public Set<Group> getGroupOffSet() {
    return groupOffSet;
  }

  public void setExactGroup(Boolean exactGroup) {
    this.exactGroup = exactGroup;
  }

  public Boolean getExactGroup() {
    return exactGroup;
  }
  
  public boolean searchInSubGroup() {
	  // Sub-groups are searched unless exactGroup is explicitly true, so null behaves like false.
	  return exactGroup == null || !exactGroup;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
    // Any value, null included, counts as a criterion.
    isMissingCriteria = false;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public Boolean getExternalAuth() {
    return externalAuth;
  }

  public void setExternalAuth(Boolean externalAuth) {
    this.externalAuth = externalAuth;
    isMissingCriteria = false;
  }

  public void setGuest(Boolean guest) {
    this.guest = guest;
    // A guest value counts only when the channel has guest accounts enabled, so with guests
    // disabled a query that sets only guest still reports missing criteria.
    if (this.guest != null && isGuestFilterAvailable()) {
      isMissingCriteria = false;
    }
  }

  public Boolean getGuest() {
    return guest;
  }

  public boolean isGuestFilterAvailable() {
    return channel.isGuestAccountsEnabled() == true;
  }

  /**
   * The paging and sort setters below never change isMissingCriteria.
   */
  public void setStart(int pageStart) {
    this.pageStart = pageStart;
  }
  
  public int getStart() {
    return pageStart;
  }
  
  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }
  
  public int getPageSize() {
    return pageSize;
  }

  public void setSort(String sort) {
    this.sort = sort;
  }
  
  public String getSort() {
    return sort;
  }
  
  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }
  
  public boolean isReverse() {
    return reverse;
  }
  
  public void setPagerAll(boolean pagerAll) {
    this.pagerAll = pagerAll;
  }
  
  public boolean isPagerAll() {
    return pagerAll;
  }
  
  // *********************************************************************
  // Criteria
  // *********************************************************************

  public boolean isMissingCriteria() {
    // True until some setter has recorded a value that narrows the search.
    return isMissingCriteria;
  }

}
