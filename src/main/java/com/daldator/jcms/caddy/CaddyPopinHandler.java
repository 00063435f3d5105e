/*
 * Backs the caddy popin. Its setters record an action, a data type, explicit items and several
 * query strings, and validate then applies the chosen action to the session caddy. The add and
 * remove actions run each non-empty query, collect objects into dataSet and DB member ids into
 * dbMemberIdSet, then apply both to the caddy in one call each. caddyUpdated records whether
 * anything changed. When no action was set, setCadId and setCadIds choose remove if the first item
 * is already in the caddy, and add otherwise.
 */
package com.daldator.jcms.caddy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.handler.GroupQueryHandler;
import com.daldator.jcms.handler.MemberQueryHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.media.MediaQueryFilter;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceQueryHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * A class that implements the needed methods to handle caddy actions done in the caddy popin.
 */

public class CaddyPopinHandler extends JcmsJspContext {

  public static final String REVISION = "$Revision: 134434 $";

  /**
   * Strings accepted by setCadAction; any other value maps to add.
   */
  public static final String ACTION_ADD_STR = "add";
  public static final String ACTION_REMOVE_STR = "remove";
  public static final String ACTION_REPLACE_STR = "replace";
  public static final String ACTION_ADD_CATEGORYS_CHILDREN_STR = "addCategorysChildren";
  public static final String ACTION_CLEAR_STR = "clear";
  public static final String[] ALL_ACTIONS = new String[] {
    ACTION_ADD_STR,
    ACTION_REMOVE_STR,
    ACTION_REPLACE_STR,
    ACTION_ADD_CATEGORYS_CHILDREN_STR,
    ACTION_CLEAR_STR};

  // No Action <=> Autodetect the best action
  public static final int ACTION_NOACTION = 0;

  // Actions
  public static final int ACTION_ADD = 1;
  public static final int ACTION_REMOVE = 2;
  public static final int ACTION_REPLACE = 3;
  public static final int ACTION_ADD_CATEGORYS_CHILDREN = 4;
  public static final int ACTION_CLEAR = 5;

  // Caddy action (see constants above)
  protected int action = ACTION_NOACTION;
  // Caddy DataType used by the current action
  protected Class<? extends Data> dataClass = Publication.class;

  // Objects and DBMember IDs to be added/removed to Caddy
  protected HashSet<Data> dataSet = new HashSet<Data>();
  /**
   * Declared as a HashSet but created as a LinkedHashSet, so ids reach the caddy in the order the
   * queries returned them.
   */
  protected HashSet<String> dbMemberIdSet = new LinkedHashSet<String>();

  // Queries to be executed to get Objects to be added/removed to Caddy
  protected String queryString = null;
  protected String groupQueryString = null;
  protected String memberQueryString = null;
  protected String dbMemberQueryString = null;
  protected String workspaceQueryString = null;
  protected String allMemberQueryString = null;

  // if true, queryset only contain publication with correct status
  protected boolean checkPstatus = true;
  /**
   * Passed into the media query filter context by retrieveResultFromQuery.
   */
  protected boolean showAllMedia = false;
  
  // True if caddyUpdated
  protected boolean caddyUpdated = false;
  
  // Contructor
  public CaddyPopinHandler() {
    super();
  }

  /**
   * Always returns false. The default branch covers ACTION_NOACTION, so with no explicit or
   * detected action the handler adds.
   */
  public boolean validate() throws IOException {
    // Validate cadAction
    switch (action) {
      case ACTION_ADD:    add(); break;
      case ACTION_REMOVE: remove(); break;
      case ACTION_REPLACE: replace(); break;
      case ACTION_ADD_CATEGORYS_CHILDREN:  addCategorysChildren(); break;
      case ACTION_CLEAR: clear(); break;
      default: add();
    }
    return false;
  }

  /**
   * The handler ignores default types, also searches DB data and turns off paging, so every match
   * is collected rather than only the first page.
   */
  protected void retrieveResultFromQuery() {
    //Empty query string
    if(Util.isEmpty(queryString)) {
      return;
    }

    // Execute query and Add result to Caddy    
    QueryHandler qh = new QueryHandler(queryString, request);    
    // if true, queryset only contain publication with correct status
    qh.setCheckPstatus(checkPstatus);
    // Show all media if requested
    qh.getQueryFilterContext().put(MediaQueryFilter.CTXT_SHOW_ALL_MEDIA, showAllMedia);
    // Ignore the default types
    qh.setIgnoreDefaultTypes(true);
    // Search also in DBData
    qh.setSearchInDB(true);
    // Do not paginate
    qh.setPagerAll(true);
    
    dataSet.addAll(qh.getResultSet());
  }

  protected void retrieveResultFromGroupQuery() {
    // Empty query string
    if (Util.isEmpty(groupQueryString)) {
      return;
    }

    // Execute query and Add result to Caddy
    GroupQueryHandler qh = new GroupQueryHandler(groupQueryString, request);
    dataSet.addAll(qh.getResultSet());
  }

  protected void retrieveResultFromMemberQuery() {
    // Empty query string
    if (Util.isEmpty(memberQueryString)) {
      return;
    }

    // Execute query and Add result to Caddy
    MemberQueryHandler qh = new MemberQueryHandler(memberQueryString, request);
    dataSet.addAll(qh.getResultSet());
  }

  protected void retrieveResultFromDBMemberQuery() {
    // Empty query string
    if (Util.isEmpty(dbMemberQueryString)) {
      return;
    }
    // Execute query and Add result
    DBMemberQueryHandler qh = new DBMemberQueryHandler(dbMemberQueryString, request);
    // This query contributes only ids, never objects.
    dbMemberIdSet.addAll(qh.getIdResultList());
  }

  protected void retrieveResultFromAllMemberQuery() {
    // Empty query string
    if (Util.isEmpty(allMemberQueryString)) {
      return;
    }
    // Execute query and Add result
    AllMemberQueryHandler qh = new AllMemberQueryHandler(allMemberQueryString, request);
    for (String id : qh.getIdResultList()) {
      // Each id is routed by HibernateUtil.isDBDataJcmsId: DB ids go to the id set, others are
      // looked up as members, and ids with no member are dropped.
      if (HibernateUtil.isDBDataJcmsId(id)) {
        dbMemberIdSet.add(id);
      } else {
        Member member = channel.getMember(id);
        if (member != null) {
          dataSet.add(member);
        }
      }
    }
  }
  
  protected void retrieveResultFromWorkspaceQuery() {
    // Empty query string
    if (Util.isEmpty(workspaceQueryString)) {
      return;
    }

    // Execute query and Add result to Caddy
    WorkspaceQueryHandler qh = new WorkspaceQueryHandler(workspaceQueryString, request);
    dataSet.addAll(qh.getResultSet());
  }

  /**
   * Query results accumulate on top of any items already placed in dataSet by setCadId or
   * setCadIds. dataSet can mix types, because Caddy.add routes each item by its runtime type.
   */
  protected void add() {
    retrieveResultFromQuery();
    retrieveResultFromGroupQuery();
    retrieveResultFromMemberQuery();
    retrieveResultFromWorkspaceQuery();
    retrieveResultFromDBMemberQuery();
    retrieveResultFromAllMemberQuery();
    
    // |= keeps a true set earlier, for example by clear during replace.
    this.caddyUpdated|= getCaddy().addAll(dataSet);
    // The DB id call is skipped when no ids were collected.
    if (Util.notEmpty(dbMemberIdSet)) {
      this.caddyUpdated|= getCaddy().addDBMemberIds(dbMemberIdSet);      
    }
  }

  protected void remove() {
    retrieveResultFromQuery();
    retrieveResultFromGroupQuery();
    retrieveResultFromMemberQuery();
    retrieveResultFromWorkspaceQuery();
    retrieveResultFromDBMemberQuery();
    retrieveResultFromAllMemberQuery();

    this.caddyUpdated|= getCaddy().removeAll(dataSet);
    if (Util.notEmpty(dbMemberIdSet)) {
      this.caddyUpdated|= getCaddy().removeDBMemberIds(dbMemberIdSet);
    }
  }

  /**
   * Clears first, so the caddy ends up holding only the new selection. caddyUpdated is true even
   * if add changes nothing.
   */
  protected void replace() {
    // Clear the Caddy and then do the ADD action
    clear();
    add();
  }

  protected void clear() {
    getCaddy().clear();
    this.caddyUpdated = true;
  }
  
  /**
   * Runs no queries, so only Category items already in dataSet are used, each added together with
   * its descendant set. caddyUpdated becomes true once any category is found, even if all were
   * already present.
   */
  protected void addCategorysChildren() {
    // Get the category and add it and its descendantSet to Caddy
    setCadDataType("Category");
    for (Iterator<Data> it = dataSet.iterator(); it.hasNext(); ) {
      Data data = it.next();
      if (data instanceof Category) {
        Category category = (Category) data;
        caddy.add(category);
        caddy.addAll(category.getDescendantSet());
        this.caddyUpdated = true;
      }
    }
  }
  
  public Class<? extends Data> getDataClass() {
    return dataClass;
  }

  public String getDataType() {
    return Util.getClassShortName(dataClass);
  }

  /**
   * An action already set by setCadAction is kept. Because setCadAction overwrites
   * unconditionally, the explicit action wins whichever setter runs first.
   */
  private void setDefaultAction(int defaultAction_) {
    // Set the cadAction if it's not already defined
    action = (action != ACTION_NOACTION) ? action : defaultAction_;
  }

  /**
   * Null or unknown values map to ACTION_ADD, because equals on a constant returns false for null.
   */
  public void setCadAction(String action_) {
    if(ACTION_CLEAR_STR.equals(action_)) {
      action = ACTION_CLEAR;
    } else if(ACTION_ADD_CATEGORYS_CHILDREN_STR.equals(action_)) {
      action = ACTION_ADD_CATEGORYS_CHILDREN;
    } else if(ACTION_REPLACE_STR.equals(action_)) {
      action = ACTION_REPLACE;
    } else if (ACTION_REMOVE_STR.equals(action_)) {
      action = ACTION_REMOVE;
    } else {
      action = ACTION_ADD;
    }
  }

  /**
   * Matches short class names; null or anything unknown selects Publication. setCadId passes the
   * concrete class's short name, so a specific publication subtype also ends up as Publication.
   */
  public void setCadDataType(String type) {
    if ("Category".equals(type)) {
      dataClass = Category.class;
    } else if ("Workspace".equals(type)) {
      dataClass = Workspace.class;
    } else if ("Group".equals(type)) {
      dataClass = Group.class;
    } else if ("Member".equals(type)) {
      dataClass = Member.class;
    } else if ("DBMember".equals(type)) {
      dataClass = DBMember.class;
    } else {
      dataClass = Publication.class;
    }
  }

  /**
   * Unknown ids are ignored. The item joins dataSet only if the logged member can read it, but the
   * data type and default action are still derived from it.
   */
  public void setCadId(String id) {
    Data data = channel.getData(id);
    if (data != null) {
      if (data.canBeReadBy(getLoggedMember())) {
        dataSet.add(data);
      }
      setCadDataType(Util.getClassShortName(data.getClass()));
      setDefaultAction(getCaddy().contains(data) ? ACTION_REMOVE : ACTION_ADD);
    }
  }

  public void setCadIds(String[] ids) {
    // getDataSet returns a TreeSet, so firstData is the first element in that set's ordering, not
    // necessarily the first id given.
    TreeSet<Data> set = channel.getDataSet(ids, Data.class, true);
    if (Util.notEmpty(set)) {
      dataSet.addAll(set.stream().filter(d -> d.canBeReadBy(getLoggedMember())).collect(Collectors.toSet()));
      Data firstData = set.first();
      setCadDataType(Util.getClassShortName(firstData.getClass()));
      setDefaultAction(getCaddy().contains(firstData) ? ACTION_REMOVE : ACTION_ADD);
    }
  }

  public void setCadQueryString(String queryString_) {
    queryString = queryString_;
  }

  public void setCadGroupQueryString(String groupQueryString_) {
    groupQueryString = groupQueryString_;
  }

  public void setCadMemberQueryString(String memberQueryString_) {
    memberQueryString = memberQueryString_;
  }

  public void setCadDbMemberQueryString(String qs) {
    dbMemberQueryString = qs;
  }
  
  public void setCadAllMemberQueryString(String allMemberQueryString) {
    this.allMemberQueryString = allMemberQueryString;
  }
  
  public void setCadWorkspaceQueryString(String workspaceQueryString_) {
    workspaceQueryString = workspaceQueryString_;
  }

  public void setCadCheckPstatus(String checkPstatus_) {
    // The current value is passed as the fallback, so the flag changes only when the string
    // converts to a boolean.
    checkPstatus = Util.toBoolean(checkPstatus_, checkPstatus);
  }
  
  public void setCadShowAllMedia(String showAllMedia_) {
    showAllMedia = Util.toBoolean(showAllMedia_, showAllMedia);
  }
  
  public boolean isCaddyUpdated() {
    return this.caddyUpdated;
  }

  /**
   * Sums the per-type sizes. Each size call except the DB member count first prunes items the
   * store no longer registers.
   */
  public int getCaddyTotalCount() {
    Caddy cad = Caddy.getCaddy(request);
    return cad.getPublicationListSize()
           + cad.getCategoryListSize()
           + cad.getWorkspaceListSize()
           + cad.getGroupListSize()
           + cad.getMemberListSize()
           + cad.getDBMemberListSize();
  }
}
