/*
 * Lists publications for the logged member, filtered by type, workspace, author or group,
 * category, portal, publication status, text and caddy. processAction checks access, works out the
 * browsing mode from superClass and the mode string through initMode, and sets menu attributes and
 * the title. It then calls queryData, which either reads the deleted set of the super type or
 * builds a QueryHandler from the filter fields and runs channel.query. The result is stored in
 * resultSet, pubCount and qrs. The setters fill the filter fields that queryData reads, and the
 * show*, title and status getters read the state left behind for the view.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Form;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.caddy.Caddy;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.CategorizedDBData;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.media.MediaQueryFilter;
import com.daldator.jcms.portlet.Portal;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.LogException;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Browse the publications, with filters on type, workspace, category, group, portal.
 */
public class PubBrowserHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 135163 $";

  private static final Logger logger = Logger.getLogger(PubBrowserHandler.class);

  // Query attribute marking queries issued by the pub browser
  public static final String PUBBROWSER_QUERY = PubBrowserHandler.class.getName() + ".PUBBROWSER_QUERY";

  // mode
  public static final String MINE_PORTAL = "mine";

  /**
   * Passed to setGid, this value selects every group of the logged member instead of a single
   * group id.
   */
  public static final String MINE_GROUPS = "mine";

  /**
   * Default mode; when no member or group is chosen, queryData then limits authors to the logged
   * member.
   */
  public static final String MODE_MINE = "mine";

  public static final String MODE_ALL = "all";

  /**
   * In this mode processAction lets only admins through, and queryData reads the deleted set
   * instead of running a query.
   */
  public static final String MODE_DELETE = "deleted";

  // member variable

  protected QueryHandler queryHandler = null;

  /**
   * Root type of the browser; initMode derives the content, portlet, form or UGC mode from it, and
   * setSuper falls back to Content when a lookup fails.
   */
  protected Class superClass = Content.class;

  /**
   * Selected type; when null, getCurrentClass falls back to superClass, so queries always have a
   * type as long as superClass is set.
   */
  protected Class currentClass = null;

  protected Member member = null;

  protected Category category = null;

  /**
   * Author groups, used by queryData only when no single member is set.
   */
  protected Group[] groups = null;

  protected String mode = MODE_MINE;

  protected boolean showCategories = true;

  protected boolean showAllTypesFilter = true;

  protected boolean showReadRightsPub = false;

  protected boolean showCaddy = true;

  protected boolean detailMode = false;

  protected QueryResultSet qrs;

  /**
   * Starts as an empty set so getResultSet returns something before any query; queryData replaces
   * it.
   */
  protected Set resultSet = new QueryResultSet();

  /**
   * Selected portals; setPortalId adds to this set on each call and never clears it.
   */
  protected TreeSet portals = new TreeSet();

  /**
   * Integer.MIN_VALUE means no status filter; processAction resets it to that value when the type
   * changes.
   */
  protected int pstatus = Integer.MIN_VALUE;

  /**
   * Type name from the previous request, compared with the current type to detect a type change.
   */
  protected String oldType = null;

  protected String text = "";

  protected boolean caddyFilter = false;

  protected boolean workspaceFilter = true;

  protected String ability = null;

  protected String[] documentKinds = null;

  private boolean exactType = false;

  /**
   * Paging start index and size, passed unchanged to the QueryHandler; they do not apply in
   * deleted mode.
   */
  protected int start = 0;

  protected int pageSize = PagerHandler.DEFAULT_PAGE_SIZE;

  protected boolean pagerAll = false;

  /**
   * Stays -1 until queryData has run.
   */
  protected int pubCount = -1;

  /**
   * Null until queryData defaults it to "mdate".
   */
  protected String sortType;

  protected boolean sortReverse = false;

  /**
   * Each call to initMode sets at most one of the four type flags, testing Content, PortalElement,
   * Form and UserContent in that order.
   */
  protected boolean isContentMode;

  protected boolean isPortletMode;

  protected boolean isFormMode;

  protected boolean isUGCMode;

  protected boolean isDeleteMode;

  protected boolean isAllMode;

  protected boolean isMineMode;

  /**
   * When true, the query gets no workspace at all, and the category workspace check in
   * processAction is skipped.
   */
  private boolean allWorkspaceFilter = false;

  /**
   * Cached by the first call to getSubTypeList.
   */
  protected List<Class<?>> subTypeList;

  /**
   * Returns false after sending forbidden when no member is logged in, when a category lies
   * outside the current workspace while workspace filtering applies, or when a non-admin asks for
   * deleted mode.
   */
  @Override
  public boolean processAction() throws IOException {
    // Check logged member
    if (loggedMember == null) {
      sendForbidden();
      return false;
    }

    // Check rights
    if (category != null && !allWorkspaceFilter && workspaceFilter && getWorkspace() != null && !getWorkspace().isWorkspaceCat(category)) {
      sendForbidden();
      return false;
    }

    // Check admin rights
    initMode();
    // isDeleteMode reads the flag that initMode just set, so initMode has to run before this
    // check.
    if (!isAdmin && isDeleteMode()) {
      sendForbidden(request, response);
      return false;
    }

    // When no type is chosen and the super type is concrete, the super type is preselected. With
    // an abstract super type, currentClass stays null.
    if (superClass != null) {
      TypeEntry typeEntry = channel.getTypeEntry(superClass);
      if (currentClass == null && typeEntry != null && !typeEntry.isAbstract()) {
        setClassname(superClass.getName());
      }
    }

    // Check that member is set if query is on DBData classes
    if (currentClass != null && DBData.class.isAssignableFrom(currentClass) && Util.notEmpty(groups)
        && member == null) {
      // This is only an info message; the query still runs.
      setInfoMsg(glp("ui.work.pub.msg.choose-mbr"));
    }

    request.setAttribute("title", getPubBrowserTitle(null));

    // The menu attribute name joins the mode and the type. For example, all mode with a form super
    // type sets "allFormWAMenu" to "true".
    String menuType = "Content";
    if (isPortletMode()) {
      menuType = "Portlet";
    } else if (isFormMode()) {
      setShowCategories(false);
      menuType = "Form";
    } else if (isUGCMode()) {
      setShowCategories(false);
      menuType = "UGC";
    }
    if (isMineMode()) {
      request.setAttribute("my" + menuType + "WAMenu", "true");
    } else if (isAllMode()) {
      request.setAttribute("all" + menuType + "WAMenu", "true");
    } else if (isDeleteMode()) {
      request.setAttribute("deleted" + menuType + "WAMenu", "true");
      setShowCategories(false);
    }

    // getOldTypeClass returns null for an unknown old type, so a bad type name also counts as a
    // change and clears the status filter.
    if (oldType != null && getOldTypeClass() != getCurrentClass()) {
      // Removes previous parameters if type change.
      pstatus = Integer.MIN_VALUE;
    }

    queryData();

    return true;
  }

  /**
   * Fills resultSet and pubCount from the fields set earlier; the deleted branch ignores paging,
   * text and the other filters.
   */
  protected void queryData() throws LogException {
    if (isDeleteMode()) {
      // Get current deleted objects of type
      Member loggedMember = this.loggedMember;
      // Site admins and admins of the current workspace pass a null member to the author selector
      // instead of the logged member.
      if (this.loggedMember.isAdmin()) {
        loggedMember = null;
      }

      if (getWorkspace() != null && getWorkspace().isAdmin(loggedMember)) {
        loggedMember = null;
      }
      // Deleted publications are read for superClass, not for the selected current type.
      TreeSet deletedSet = channel.getDeletedSet(superClass);
      Publication.WorkspaceAuthorSelector workspaceAuthorSelector =
          Publication.getWorkspaceAuthorSelector(getWorkspace(), loggedMember);
      // Put the set in a new treeset, sort with ddate
      resultSet = new TreeSet(Publication.getDdateComparator());
      // Results are ordered by deletion date; pubCount counts the whole filtered set because no
      // paging applies here.
      resultSet.addAll(channel.select(deletedSet, workspaceAuthorSelector, null));
      pubCount = Util.getSize(resultSet);
    } else {
      // get current data
      queryHandler = new QueryHandler();

      queryHandler.setAttribute(PUBBROWSER_QUERY, Boolean.TRUE);
      queryHandler.setLoggedMember(loggedMember);

      queryHandler.setTypes(getCurrentClass().getName());
      queryHandler.setTypesOff();
      queryHandler.setCheckPstatus(false);
      queryHandler.setText(text);

      // Always search for all media
      queryHandler.getQueryFilterContext().put(MediaQueryFilter.CTXT_SHOW_ALL_MEDIA, Boolean.TRUE);

      // Initialize workspace
      if (getWorkspace() == null && !allWorkspaceFilter) {
        // With no workspace and no all-workspace filter, the query uses the "user" workspace
        // value; with allWorkspaceFilter neither setter is called.
        queryHandler.setWrkspc("user");
      } else if (!allWorkspaceFilter) {
        queryHandler.setWorkspace(getWorkspace());
      }

      // The status filter is added only when a real status was set.
      if (pstatus != Integer.MIN_VALUE) {
        queryHandler.setPstatus("" + pstatus);
      }

      // Initialize author(s)
      if (member != null) {
        // Authors are chosen by precedence: an explicit member first, then groups, then the logged
        // member in mine mode. All mode with neither member nor groups applies no author filter.
        queryHandler.setMids(member.getId());
      } else if (groups != null) {
        String[] gids = new String[groups.length];
        for (int i = 0; i < groups.length; i++) {
          gids[i] = groups[i].getId();
        }
        queryHandler.setGids(gids);
      } else if (isMineMode()) {
        queryHandler.setMids(loggedMember.getId());
      }

      // Initialize category
      if (category != null) {
        queryHandler.setCids(category.getId());
      }

      // Initialize portal
      if (Util.notEmpty(portals)) {
        // Portals are passed to the query by their ids.
        String[] portalIds = JcmsUtil.dataArrayToStringArray((Data[]) portals.toArray(new Data[portals.size()]));
        queryHandler.setPortalIds(portalIds);
      }

      // Initialize portlet ability
      if (isPortletMode()) {
        queryHandler.setAbility(ability);
      }

      // Document kinds apply only when the current type is FileDocument or a subtype of it.
      if (FileDocument.class.isAssignableFrom(getCurrentClass())) {
        queryHandler.setDocumentKinds(documentKinds);
      }

      queryHandler.setExactType(exactType);

      HashSet set = null;
      // The caddy publications are passed as the third argument of channel.query; the same flag
      // also turns off the database search below.
      if (caddyFilter) {
        set = new HashSet(Caddy.getCaddy(request).getPublicationList());
      }

      // The default sort is kept in the field, so later calls and getAsSortedSet see "mdate" too.
      if (sortType == null) {
        sortType = "mdate";
      }
      queryHandler.setSort(sortType);
      queryHandler.setReverse(sortReverse);
      queryHandler.setStart(start);
      queryHandler.setPageSize(pageSize);
      queryHandler.setPagerAll(pagerAll);
      // Search in DB unless filtering on the caddy
      queryHandler.setSearchInDB(!caddyFilter && HibernateManager.getInstance().canBeSearchedInDB(getCurrentClass()));

      // Add highlighters
      queryHandler.addHighlightAttributes(request);

      // In UGC mode with a category, an info message is shown when searching all user content. A
      // warning is shown when the chosen type is not categorized database data.
      if (Util.notEmpty(category) && isUGCMode()) {
        if (Util.isEmpty(getCurrentClass()) || getCurrentClass() == UserContent.class) {
          String message = glp("ui.work.pub.msg.category-search-for-all-user-content");
          addMsg(new JcmsMessage(JcmsMessage.Level.INFO, message));
        } else if (!CategorizedDBData.class.isAssignableFrom(getCurrentClass())) {
          String message = glp("ui.work.pub.msg.category-search-for-specific-user-content",
              channel.getTypeLabel(getCurrentClass(), getWorkspace(), userLang));
          addMsg(new JcmsMessage(JcmsMessage.Level.WARN, message));
        }
      }

      // query
      this.qrs = channel.query(queryHandler, null, set);
      // pubCount is the total hit count of the query, not the size of the current page;
      // isPubCountAccurate tells whether it is exact.
      this.pubCount = qrs.getResultSize();
      // convert
      SortedSet asSortedSet = qrs.getAsSortedSet(getCurrentClass(), sortType, "rowId".equals(sortType) ? true : sortReverse);
      // The comparator is reused so that the read-rights subset keeps the same order. Sorting by
      // "rowId" always asks for reverse order.
      Comparator comparator = asSortedSet.comparator();
      this.resultSet = asSortedSet;
      // Publications without any read rights are dropped here, but pubCount is left unchanged, so
      // it can exceed the size of resultSet.
      if (Util.notEmpty(resultSet) && showReadRightsPub) {

        TreeSet readRightsSet = new TreeSet(comparator);
        for (Iterator iter = this.resultSet.iterator(); iter.hasNext();) {
          Publication publication = (Publication) iter.next();
          if (publication.hasAnyReadRights()) {
            readRightsSet.add(publication);
          }
        }
        this.resultSet = readRightsSet;
      }
    }
  }

  /**
   * The mode string is matched exactly; a value other than the three constants leaves all three
   * mode flags false.
   */
  private void initMode() {
    isContentMode = Content.class.isAssignableFrom(superClass);
    if (!isContentMode) {
      isPortletMode = PortalElement.class.isAssignableFrom(superClass);
      if (!isPortletMode) {
        isFormMode = Form.class.isAssignableFrom(superClass);
        if (!isFormMode) {
          isUGCMode = UserContent.class.isAssignableFrom(superClass);
        }
      }
    }
    isDeleteMode = MODE_DELETE.equals(mode);
    isAllMode = MODE_ALL.equals(mode);
    isMineMode = MODE_MINE.equals(mode);
  }

  /**
   * Returns null when no old type is set or when the lookup throws; the exception is logged as a
   * warning.
   */
  public Class getOldTypeClass() {
    if (oldType != null) {
      try {
        return channel.getClass(oldType);
      } catch (Exception e) {
        logger.warn("An exception occured while retrieving old type class", e);
        return null;
      }
    } else {
      return null;
    }
  }

  public Class getSuperClass() {
    return superClass;
  }

  public Class getCurrentClass() {
    if (currentClass == null) {
      return superClass;
    }
    return currentClass;
  }

  public Member getMember() {
    return member;
  }

  public Category getCategory() {
    return category;
  }

  public Group[] getGroups() {
    return groups;
  }

  // Whether the logged member can publish the current type
  public boolean canPublish() {
    // The current category goes under the "rpf.categories" key for the member's publish check. The
    // type must also have a type entry that is not abstract.
    if (currentClass == null) {
      return false;
    }
    HashMap hashMap = Util.getHashMap("rpf.categories", Util.getHashSet(new Category[] {
      getCurrentCategory()
    }));
    if (!loggedMember.canPublish(currentClass, workspace, hashMap)) {
      return false;
    }

    if (channel.getTypeEntry(currentClass) == null) {
      return false;
    }

    if (channel.getTypeEntry(currentClass).isAbstract()) {
      return false;
    }

    return true;
  }

  public TreeSet getPortals() {
    return portals;
  }

  /**
   * Collects each selected portal element together with all of its tree children; null entries are
   * skipped.
   */
  public TreeSet getPortalSet() {
    // Select specific set
    TreeSet set = new TreeSet();
    for (Iterator iter = portals.iterator(); iter.hasNext();) {
      PortalElement portalElement = (PortalElement) iter.next();
      if (portalElement != null) {
        set.add(portalElement);
        set.addAll(portalElement.getAllTreeChildren());
      }
    }
    return set;
  }

  public boolean showCategories() {
    return showCategories;
  }

  public boolean showAllTypesFilter() {
    // Only show "All Types" filter when browsing Publications or supertypes (eg.
    // super.content)
    if (getSuperClass() == null) {
      // With no super type, the flag alone decides.
      return showAllTypesFilter;
    } else if (getSuperClass() == Content.class || getSuperClass() == UserContent.class
        || getSuperClass() == Publication.class || getSuperClass() == PortalElement.class
        || getSuperClass() == Form.class) {
      return showAllTypesFilter;
    } else {
      // Any other super type, such as a single content subtype, never shows the filter.
      return false;
    }
  }

  public boolean showCaddy() {
    // Also requires a logged-in member who is allowed to use the caddy.
    return showCaddy && isLogged && loggedMember.canUseCaddy();
  }

  public boolean isDetailMode() {
    return detailMode;
  }

  /**
   * True only when exactly one group is selected and it equals the given group.
   */
  public boolean selectGroup(Group group) {
    Group selectedGroup = getSelectedGroup();
    if (selectedGroup == null) {
      return false;
    }
    return group.equals(selectedGroup);
  }

  /**
   * Returns null for zero groups or for more than one group, so "mine" groups with several entries
   * select nothing.
   */
  public Group getSelectedGroup() {
    if (Util.isEmpty(getGroups())) {
      return null;
    }
    if (getGroups().length > 1) {
      return null;
    }
    return getGroups()[0];
  }

  /**
   * Same rule as selectGroup: exactly one selected portal, compared with the first element of the
   * set.
   */
  public boolean selectPortal(Portal portal) {
    if (Util.isEmpty(portals)) {
      return false;
    }
    if (portals.size() > 1) {
      return false;
    }
    return portal.equals(portals.first());
  }

  public boolean isPortletMode() {
    return isPortletMode;
  }

  public boolean isFormMode() {
    return isFormMode;
  }

  public boolean isContentMode() {
    return isContentMode;
  }

  public boolean isUGCMode() {
    return isUGCMode;
  }

  public boolean isDeleteMode() {
    return isDeleteMode;
  }

  public boolean isAllMode() {
    return isAllMode;
  }

  public boolean isMineMode() {
    return isMineMode;
  }

  /**
   * The status filter is hidden in portlet mode and when workspace filtering is off.
   */
  public boolean showPstatusFilter() {
    return !isPortletMode() && workspaceFilter;
  }

  /**
   * Group and member filters appear only in all mode for content or user content.
   */
  public boolean showGroupFilter() {
    return isAllMode() && (isContentMode() || isUGCMode());
  }

  public boolean showMemberFilter() {
    return isAllMode() && (isContentMode() || isUGCMode());
  }

  public boolean showPortalFilter() {
    return isPortletMode();
  }

  public boolean showTextFilter() {
    return true;
  }

  // Returns the publication list
  public Set getResultSet() {
    return resultSet;
  }

  /**
   * Get current publication count
   *
   * @return publication count, total hits, on current result set
   */
  public int getPubCount() {
    // Before queryData runs, this returns -1.
    return pubCount;
  }

  /**
   * @return The title of the PubBrowser, according to the current mode and type.
   */
  public String getPubBrowserTitle(Class clazz) {
    // Example : My content - note
    String KEY_PUBBROWSER_TITLE = "ui.work.mn";

    // Keys are built as type then mode. For example, UGC in mine mode gives "ui.work.mn.ugc.mine",
    // and any mode other than mine or deleted falls back to ".all".
    String typeKey = null;
    if (isPortletMode()) {
      typeKey = KEY_PUBBROWSER_TITLE + ".ptl";
    } else if (isFormMode()) {
      typeKey = KEY_PUBBROWSER_TITLE + ".form";
    } else if (isUGCMode()) {
      typeKey = KEY_PUBBROWSER_TITLE + ".ugc";
    } else {
      typeKey = KEY_PUBBROWSER_TITLE + ".ctnt";
    }

    String modeKey;
    if (isMineMode()) {
      modeKey = typeKey + ".mine";
    } else if (isDeleteMode()) {
      modeKey = typeKey + ".deleted";
    } else {
      modeKey = typeKey + ".all";
    }

    String typeSuffix = "";
    // The type label is appended only when a specific type other than PortalElement or Form is
    // selected and a workspace is set.
    if (currentClass != null && !PortalElement.class.equals(currentClass) && !Form.class.equals(currentClass)
        && getWorkspace() != null) {
      typeSuffix = " - " + channel.getTypeLabel(currentClass, getWorkspace(), userLang);
    }

    return glp(modeKey) + typeSuffix;
  }

  /**
   * @return The description of the PubBrowser, according to the current type.
   */
  public String getPubBrowserDescription() {
    // Follows the same conditions as the title suffix; a missing description becomes an empty
    // string.
    String description = "";
    if (currentClass != null && !PortalElement.class.equals(currentClass) && !Form.class.equals(currentClass)
        && getWorkspace() != null) {
      description = Util.getString(channel.getTypeDescription(currentClass, getWorkspace(), userLang), "");
    }
    return description;
  }

  /**
   * The first call reads the subtypes of the super type and intersects them with the types of all
   * workspaces, the member's workspaces, or the current workspace, depending on the filters. Later
   * calls return the cached list even if the filters change.
   */
  public List<Class<?>> getSubTypeList() {
    if (subTypeList != null) {
      return subTypeList;
    }

    subTypeList = channel.getSubTypeList(getSuperClass(), userLang);

    if (allWorkspaceFilter || !workspaceFilter) {
      Set<Workspace> wSet = (allWorkspaceFilter ? Workspace.getAllWorkspaceSet(loggedMember) : loggedMember.getWorkspaceSet());
      Set allTypes = wSet.stream().flatMap(w -> w.getTypeSet().stream()).collect(Collectors.toSet());
      subTypeList = new ArrayList<>(Util.interSet(new HashSet(subTypeList), allTypes));
    } else if (workspaceFilter && workspace != null) {
      subTypeList = new ArrayList<>(Util.interSet(new HashSet(subTypeList), workspace.getTypeSet()));
    }

    return subTypeList;
  }

  public void setSuper(String className) {
    try {
      // An unknown class name silently falls back to Content after logging a warning.
      superClass = channel.getClass(className);
    } catch (Exception e) {
      superClass = Content.class;
      logger.warn("An exception occured while setting super type", e);
    }
  }

  public void setClassname(String className) {
    try {
      // On failure currentClass becomes null, so getCurrentClass falls back to superClass.
      currentClass = channel.getClass(className);
    } catch (Exception e) {
      currentClass = null;
      logger.warn("An exception occured while setting classname (type)", e);
    }
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public void setMid(String mid) {
    member = channel.getMember(mid);
  }

  public void setDetail(boolean detailMode) {
    this.detailMode = detailMode;
  }

  public void setCid(String cid) {
    category = channel.getCategory(cid);
  }

  public void setPortalId(String portalId) {
    // "mine" adds every Portal that is also among the logged member's publications.
    if (MINE_PORTAL.equals(portalId)) {
      portals.addAll(Util.interSet(channel.getAllDataSet(Portal.class), loggedMember.getPublicationSet()));
    } else {
      // Ids that resolve to no data are ignored.
      PortalInterface data = (PortalInterface) channel.getData(portalId);
      if (data != null) {
        portals.add(data);
      }
    }
  }

  public void setGid(String gid) {
    // "mine" replaces the groups with all groups of the logged member; any other value selects the
    // single group with that id.
    if (MINE_GROUPS.equals(gid)) {
      groups = loggedMember.getGroups();
    } else {
      groups = new Group[] {
        channel.getGroup(gid)
      };
    }
  }

  public void setShowCategories(boolean show) {
    // The request parameter "showCategories" wins when present; the argument is only its default.
    showCategories = HttpUtil.getBooleanParameter(request, "showCategories", show);
  }

  public int getPstatus() {
    return pstatus;
  }

  public void setPstatus(int pstatus) {
    this.pstatus = pstatus;
  }

  public void setOldType(String oldType) {
    this.oldType = oldType;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setOpCaddy(String opCaddy) {
    setCaddyFilter(Util.toBoolean(opCaddy, false));
  }

  public String getOpCaddy() {
    return String.valueOf(isCaddyFilter());
  }

  public void setCaddyFilter(boolean caddy) {
    this.caddyFilter = Util.toBoolean(caddy, false);
  }

  public boolean isCaddyFilter() {
    return caddyFilter;
  }

  public boolean isWorkspaceFilter() {
    return workspaceFilter;
  }

  public void setWorkspaceFilter(boolean workspaceFilter) {
    this.workspaceFilter = workspaceFilter;
    // Turning the workspace filter off also clears the current workspace.
    if (!workspaceFilter) {
      setWorkspace((Workspace) null);
    }
  }

  public void setAbility(String ability) {
    this.ability = ability;
  }

  public String getAbility() {
    return ability;
  }

  public void setDocumentKinds(String[] documentKinds) {
    this.documentKinds = documentKinds;
  }

  public String[] getDocumentKinds() {
    return documentKinds;
  }

  public void setExactType(boolean exactType) {
    this.exactType = exactType;
  }

  public boolean isExactType() {
    return exactType;
  }

  public QueryHandler getQueryHandler() {
    return queryHandler;
  }

  // Start, size and all
  public void setStart(int start) {
    this.start = start;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public void setPagerAll(boolean pagerAll) {
    this.pagerAll = pagerAll;
  }

  // Sort and reverse
  public void setSort(String sortType) {
    this.sortType = sortType;
  }

  public void setReverse(boolean sortReverse) {
    this.sortReverse = sortReverse;
  }

  public void setShowReadRightPubs(boolean showReadRightsPub) {
    this.showReadRightsPub = showReadRightsPub;
  }

  /**
   * Is result set obtained from database and Lucene search?
   *
   * @return hybrid status
   */
  public boolean isHybrid() {
    // False before any query, and always false in deleted mode, where qrs is never set.
    return qrs != null && qrs.isHybrid();
  }

  /**
   * Is publication count total exact?
   *
   * @return true if count is accurate or unknown, false if these are estimated
   */
  public boolean isPubCountAccurate() {
    // True before any query, because an unknown count is treated as accurate.
    return qrs == null || qrs.isTotalAccurate();
  }

  /**
   * Show query status message.
   *
   * @return true if the result is hybrid and its status is not OK
   */
  public boolean showQueryStatusMessage() {
    return qrs != null && qrs.isHybrid() && qrs.getStatus() != PageResult.Status.OK;
  }

  /**
   * Return appropriate message depending on query status.
   *
   * @param defaultMessage
   *          message used when status is unknown
   * @return message
   */
  public String getQueryStatusMessage(String defaultMessage) {
    // Returns an empty string when no query has run.
    return qrs == null ? "" : qrs.getStatus().getMessage(defaultMessage);
  }

  public boolean isAllWorkspaceFilter() {
    return allWorkspaceFilter;
  }

  public void setAllWorkspaceFilter(boolean allWorkspaceFilter) {
    this.allWorkspaceFilter = allWorkspaceFilter;
  }
}
