/*
 * Holds the settings for one group list: a query handler, a workspace, a parent group, a set of
 * selected groups, several URL strings and a row of boolean display flags. Callers chain Builder
 * setters, each of which stores one value and returns the same builder, and then call build, which
 * copies every builder field into a new instance. Nothing is checked along the way, so any setting
 * never given stays null or false. After build, only the group set, sort key and reverse flag can
 * still change, through their setters.
 */
package com.daldator.jcms.context;

import com.daldator.jcms.Group;
import com.daldator.jcms.handler.GroupQueryHandler;
import com.daldator.jcms.workspace.Workspace;

import java.util.Set;

/**
 * Settings for one group list, built only through Builder because the constructor is private.
 * Every field except groupSet, sort and reverse is final and fixed at build time; those three are
 * set through their setters.
 */
public class GroupListContext {

  /**
   * Stays null until setGroupSet is called, so code that reads the list before the results are
   * stored must expect null rather than an empty set.
   */
  private Set<Group> groupSet      = null;
  /**
   * No default sort key: null until setSort, and any string is accepted as is.
   */
  private String     sort          = null;
  /**
   * Defaults to false, so a context that was never told otherwise keeps the sort in its normal
   * direction.
   */
  private boolean    reverse       = false;

  // BUILDER
  private final GroupQueryHandler groupQueryHandler;
  /**
   * Each final field from here on has a Builder field of the same name and type and is assigned
   * exactly once, in the private constructor.
   */
  private final String            groupText;
  private final Workspace         grpWorkspace;
  private final String            guiExportCSV;
  private final boolean           guiLastLDAPSync;
  private final boolean           guiRemoveGroup;
  private final boolean           guiShowAddGroup;
  private final boolean           guiShowCdate;
  private final boolean           guiShowCookie;
  private final boolean           guiShowExt;
  private final boolean           guiShowId;
  private final boolean           guiShowMembers;
  private final boolean           guiShowName;
  private final boolean           guiShowOrder;
  private final boolean           guiShowPager;
  private final boolean           guiShowParent;
  private final boolean           guiShowSearchGroup;
  private final boolean           guiShowWebdav;
  private final boolean           guiShowWorkspace;
  private final boolean           isDetailView;
  private final boolean           ldapGroupBeingSync;
  private final String            mailUrl;
  private final String            memberListUrl;
  private final Group             parentGroup;
  private final String            redirectRefresh;
  /**
   * Holds the very set object passed to the builder, not a copy, so later changes the caller makes
   * to that set show up through getSelectedGroups.
   */
  private final Set<Group>        selectedGroups;
  private final boolean           showCheckInsert;
  private final boolean           showDetailView;
  private final boolean           showRadioInsert;
  private final String            target;

  /**
   * Mutable staging object: settings can be given in any order, and a second call for the same
   * setting overwrites the first.
   */
  public static class Builder {

    /**
     * These defaults are what the built context reports for any setting the caller skips: null for
     * objects and strings, false for flags.
     */
    private GroupQueryHandler groupQueryHandler = null;
    private String            groupText         = null;
    private Workspace         grpWorkspace      = null;
    private String            guiExportCSV      = null;
    private boolean           guiLastLDAPSync   = false;
    private boolean           guiRemoveGroup    = false;
    private boolean           guiShowAddGroup   = false;
    private boolean           guiShowCdate      = false;
    private boolean           guiShowCookie     = false;
    private boolean           guiShowExt        = false;
    private boolean           guiShowId         = false;
    private boolean           guiShowMembers    = false;
    private boolean           guiShowName       = false;
    private boolean           guiShowOrder      = false;
    private boolean           guiShowPager      = false;
    private boolean           guiShowParent     = false;
    private boolean           guiShowSearchGroup= false;
    private boolean           guiShowWebdav     = false;
    private boolean           guiShowWorkspace  = false;
    private boolean           isDetailView      = false;
    private boolean           ldapGroupBeingSync= false;
    private String            mailUrl           = null;
    private String            memberListUrl     = null;
    private Group             parentGroup       = null;
    private String            redirectRefresh   = null;
    private Set<Group>        selectedGroups    = null;
    private boolean           showCheckInsert   = false;
    private boolean           showDetailView    = false;
    private boolean           showRadioInsert   = false;
    private String            target            = null;

    /**
     * Returns this so calls chain; for example, new
     * Builder().groupText("a").guiShowName(true).build() gives a context whose name flag is true
     * and whose other flags are all false.
     */
    public GroupListContext.Builder groupQueryHandler(GroupQueryHandler groupQueryHandler) {
      this.groupQueryHandler = groupQueryHandler;
      return this;
    }

    public GroupListContext.Builder groupText(String groupText) {
      this.groupText = groupText;
      return this;
    }

    public GroupListContext.Builder grpWorkspace(Workspace grpWorkspace) {
      this.grpWorkspace = grpWorkspace;
      return this;
    }

    public GroupListContext.Builder guiExportCSV(String guiExportCSV) {
      this.guiExportCSV = guiExportCSV;
      return this;
    }

    /**
     * Like every flag setter, this only records the value; the flag has no effect until code
     * reading the built context checks it.
     */
    public GroupListContext.Builder guiLastLDAPSync(boolean guiLastLDAPSync) {
      this.guiLastLDAPSync = guiLastLDAPSync;
      return this;
    }

    public GroupListContext.Builder guiRemoveGroup(boolean guiRemoveGroup) {
      this.guiRemoveGroup = guiRemoveGroup;
      return this;
    }

    public GroupListContext.Builder guiShowAddGroup(boolean guiShowAddGroup) {
      this.guiShowAddGroup = guiShowAddGroup;
      return this;
    }

    public GroupListContext.Builder guiShowCdate(boolean guiShowCdate) {
      this.guiShowCdate = guiShowCdate;
      return this;
    }

    public GroupListContext.Builder guiShowCookie(boolean guiShowCookie) {
      this.guiShowCookie = guiShowCookie;
      return this;
    }

    public GroupListContext.Builder guiShowExt(boolean guiShowExt) {
      this.guiShowExt = guiShowExt;
      return this;
    }

    public GroupListContext.Builder guiShowId(boolean guiShowId) {
      this.guiShowId = guiShowId;
      return this;
    }

    public GroupListContext.Builder guiShowMembers(boolean guiShowMembers) {
      this.guiShowMembers = guiShowMembers;
      return this;
    }

    public GroupListContext.Builder guiShowName(boolean guiShowName) {
      this.guiShowName = guiShowName;
      return this;
    }

    public GroupListContext.Builder guiShowOrder(boolean guiShowOrder) {
      this.guiShowOrder = guiShowOrder;
      return this;
    }

    public GroupListContext.Builder guiShowPager(boolean guiShowPager) {
      this.guiShowPager = guiShowPager;
      return this;
    }

    public GroupListContext.Builder guiShowParent(boolean guiShowParent) {
      this.guiShowParent = guiShowParent;
      return this;
    }

    public GroupListContext.Builder guiShowSearchGroup(boolean guiShowSearchGroup) {
      this.guiShowSearchGroup = guiShowSearchGroup;
      return this;
    }

    public GroupListContext.Builder guiShowWebdav(boolean guiShowWebdav) {
      this.guiShowWebdav = guiShowWebdav;
      return this;
    }

    public GroupListContext.Builder guiShowWorkspace(boolean guiShowWorkspace) {
      this.guiShowWorkspace = guiShowWorkspace;
      return this;
    }

    /**
     * Sets the flag behind isDetailView, which is stored apart from showDetailView; setting one
     * leaves the other at its own value.
     */
    public GroupListContext.Builder isDetailView(boolean isDetailView) {
      this.isDetailView = isDetailView;
      return this;
    }

    public GroupListContext.Builder ldapGroupBeingSync(boolean ldapGroupBeingSync) {
      this.ldapGroupBeingSync = ldapGroupBeingSync;
      return this;
    }

    public GroupListContext.Builder mailUrl(String mailUrl) {
      this.mailUrl = mailUrl;
      return this;
    }

    public GroupListContext.Builder memberListUrl(String memberListUrl) {
      this.memberListUrl = memberListUrl;
      return this;
    }

    public GroupListContext.Builder parentGroup(Group parentGroup) {
      this.parentGroup = parentGroup;
      return this;
    }

    public GroupListContext.Builder redirectRefresh(String redirectRefresh) {
      this.redirectRefresh = redirectRefresh;
      return this;
    }

    /**
     * Stores the caller's set reference; the constructor copies that same reference, so builder
     * and context share one set.
     */
    public GroupListContext.Builder selectedGroups(Set<Group> selectedGroups) {
      this.selectedGroups = selectedGroups;
      return this;
    }

    public GroupListContext.Builder showCheckInsert(boolean showCheckInsert) {
      this.showCheckInsert = showCheckInsert;
      return this;
    }

    /**
     * Separate from isDetailView above; both must be set when both flags are wanted.
     */
    public GroupListContext.Builder showDetailView(boolean showDetailView) {
      this.showDetailView = showDetailView;
      return this;
    }

    public GroupListContext.Builder showRadioInsert(boolean showRadioInsert) {
      this.showRadioInsert = showRadioInsert;
      return this;
    }

    public GroupListContext.Builder target(String target) {
      this.target = target;
      return this;
    }

    /**
     * Creates a new context from the builder's current values each time it is called, so one
     * builder can yield several contexts, each keeping the values it had at that moment.
     */
    public GroupListContext build() {
      return new GroupListContext(this);
    }

  }

  /**
   * Copies the builder's fields one by one. A new setting needs a field here, a Builder field and
   * setter, an assignment in this constructor and a getter; because the fields are final, leaving
   * out the assignment stops compilation.
   */
  private GroupListContext(Builder builder) {
    this.groupQueryHandler = builder.groupQueryHandler;
    this.groupText         = builder.groupText;
    this.grpWorkspace      = builder.grpWorkspace;
    this.guiExportCSV      = builder.guiExportCSV;
    this.guiLastLDAPSync   = builder.guiLastLDAPSync;
    this.guiRemoveGroup    = builder.guiRemoveGroup;
    this.guiShowAddGroup   = builder.guiShowAddGroup;
    this.guiShowCdate      = builder.guiShowCdate;
    this.guiShowCookie     = builder.guiShowCookie;
    this.guiShowExt        = builder.guiShowExt;
    this.guiShowId         = builder.guiShowId;
    this.guiShowMembers    = builder.guiShowMembers;
    this.guiShowName       = builder.guiShowName;
    this.guiShowOrder      = builder.guiShowOrder;
    this.guiShowPager      = builder.guiShowPager;
    this.guiShowParent     = builder.guiShowParent;
    this.guiShowSearchGroup= builder.guiShowSearchGroup;
    this.guiShowWebdav     = builder.guiShowWebdav;
    this.guiShowWorkspace  = builder.guiShowWorkspace;
    this.isDetailView      = builder.isDetailView;
    this.ldapGroupBeingSync= builder.ldapGroupBeingSync;
    this.mailUrl           = builder.mailUrl;
    this.memberListUrl     = builder.memberListUrl;
    this.parentGroup       = builder.parentGroup;
    this.redirectRefresh   = builder.redirectRefresh;
    this.selectedGroups    = builder.selectedGroups;
    this.showCheckInsert   = builder.showCheckInsert;
    this.showDetailView    = builder.showDetailView;
    this.showRadioInsert   = builder.showRadioInsert;
    this.target            = builder.target;
  }

  /**
   * Returns whatever setGroupSet last stored, or null if it was never called.
   */
  public Set<Group> getGroupSet() {
    return groupSet;
  }

  /**
   * Replaces the stored reference outright; passing null puts the context back to its empty state.
   */
  public void setGroupSet(Set<Group> groupSet) {
    this.groupSet = groupSet;
  }

  public String getSort() {
    return sort;
  }

  /**
   * No check is made on the key, so the code that sorts must cope with null or unknown values.
   */
  public void setSort(String sort) {
    this.sort = sort;
  }

  /**
   * False unless setReverse(true) was called.
   */
  public boolean isReverse() {
    return reverse;
  }

  /**
   * Only changes the direction flag; any group set already stored is not reordered by this call.
   */
  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }

  /**
   * This and the getters below return the values fixed at build time, which never change for the
   * life of the context.
   */
  public GroupQueryHandler getGroupQueryHandler() {
    return groupQueryHandler;
  }

  public String getGroupText() {
    return groupText;
  }

  /**
   * Returns the workspace given to the builder, or null when grpWorkspace was never called.
   */
  public Workspace getGrpWorkspace() {
    return grpWorkspace;
  }

  /**
   * Despite its prefix this is a string, not a flag, and it is null when not set.
   */
  public String getGuiExportCSV() {
    return guiExportCSV;
  }

  public boolean isGuiLastLDAPSync() {
    return guiLastLDAPSync;
  }

  public boolean isGuiRemoveGroup() {
    return guiRemoveGroup;
  }

  public boolean isGuiShowAddGroup() {
    return guiShowAddGroup;
  }

  public boolean isGuiShowCdate() {
    return guiShowCdate;
  }

  public boolean isGuiShowCookie() {
    return guiShowCookie;
  }

  public boolean isGuiShowExt() {
    return guiShowExt;
  }

  public boolean isGuiShowId() {
    return guiShowId;
  }

  public boolean isGuiShowMembers() {
    return guiShowMembers;
  }

  public boolean isGuiShowName() {
    return guiShowName;
  }

  public boolean isGuiShowOrder() {
    return guiShowOrder;
  }

  public boolean isGuiShowPager() {
    return guiShowPager;
  }

  public boolean isGuiShowParent() {
    return guiShowParent;
  }

  public boolean isGuiShowSearchGroup() {
    return guiShowSearchGroup;
  }

  public boolean isGuiShowWebdav() {
    return guiShowWebdav;
  }

  public boolean isGuiShowWorkspace() {
    return guiShowWorkspace;
  }

  /**
   * Reports the field set through Builder.isDetailView, not the one behind isShowDetailView.
   */
  public boolean isDetailView() {
    return isDetailView;
  }

  public boolean isLdapGroupBeingSync() {
    return ldapGroupBeingSync;
  }

  public String getMailUrl() {
    return mailUrl;
  }

  public String getMemberListUrl() {
    return memberListUrl;
  }

  /**
   * Null when no parent group was given to the builder.
   */
  public Group getParentGroup() {
    return parentGroup;
  }

  public String getRedirectRefresh() {
    return redirectRefresh;
  }

  /**
   * Returns the shared set object itself, so changes made through this reference also reach the
   * builder's set and any other context built from it.
   */
  public Set<Group> getSelectedGroups() {
    return selectedGroups;
  }

  public boolean isShowCheckInsert() {
    return showCheckInsert;
  }

  /**
   * Reports the showDetailView field, which is set separately from the one behind isDetailView.
   */
  public boolean isShowDetailView() {
    return showDetailView;
  }

  public boolean isShowRadioInsert() {
    return showRadioInsert;
  }

  /**
   * Null unless the builder's target setter was called.
   */
  public String getTarget() {
    return target;
  }
}
