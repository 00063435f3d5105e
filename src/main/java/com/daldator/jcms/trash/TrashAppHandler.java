package com.daldator.jcms.trash;

import com.google.common.base.Enums;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.handler.AbstractQueryHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.media.MediaQueryFilter;
import com.daldator.jcms.search.QueryAppHandler;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.impl.DateSettings;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.MemberSettings;
import com.daldator.jcms.taglib.settings.impl.WorkspaceSettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Trash page handler. Members who are not logged in get a forbidden response from processAction,
 * nothing from init and an empty result from getResultSet.
 */
public class TrashAppHandler extends QueryAppHandler {

  public enum View {
    MY, ALL;
  }

  private View view = null;

  protected QueryHandler secondQuery = null;
  protected QueryResultSet resultSet;

  /** If true currentQh have forced types */
  boolean typesForced;

  @Override
  public boolean processAction() throws IOException {
    if (!isLogged()) {
      sendForbidden();
      // Returning true after sendForbidden stops the action here, so the parent processing never
      // runs for anonymous requests.
      return true;
    }
    return super.processAction();
  }

  public void addFrontEndDependencies() {
    addCSSHeader("css/daldator/core/trash/trashapp.css");
  }

  // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  QUERY STUFF ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

  @Override
  public void init() {
    // None of the trash restrictions below are applied for anonymous members. getResultSet guards
    // on the same check.
    if (!isLogged()) {
      return;
    }

    super.init();

    // A missing view, or an unknown name given to setView, falls back to MY.
    if (view == null) {
      view = View.MY;
    }

    // The requested trash workspaces are narrowed to those the logged member can read.
    if (Util.notEmpty(getAvailableTrashWorkspaceSet())) {
      trashWorkspaceSet = (Set<Workspace>) JcmsUtil.applyDataSelector(trashWorkspaceSet, Data.getReadAuthorizedSelector(loggedMember));
    }

    // if user have only one view we use it
    if (!showViews()) {
      view = View.MY;
    }

    setAttribute(TrashConstants.TRASH_QUERY, Boolean.TRUE);
    setSearchInTrash(true);
    setCheckPstatus(false);
    // 1884: pstatus of trashed publications
    setPstatus(String.valueOf(1884));
    setTypesOff();
    getQueryFilterContext().put(MediaQueryFilter.CTXT_SHOW_ALL_MEDIA, Boolean.TRUE);
    setSort("mdate");

    // setTypes is overridden to set typesForced, so after this call the flag is true either way.
    if (!typesForced) {
      setTypes("Content", "UserContent");
    }

    // MY view only keeps publications whose op author is the logged member.
    if (view == View.MY) {
      setMidsOpAuthor(JcmsUtil.getId(getLoggedMember()));
      setWorkspaceSet(getAvailableTrashWorkspaceSet());
    } else {

      Set<Workspace> workspaceSet = null;

      // Admin see everything
      if (isAdmin()) {
        workspaceSet = getAvailableTrashWorkspaceSet();
      }
      // we don't have available workspaces so consider we don't have filer or
      // is not wrk-admin anywhere
      else if (Util.isEmpty(getAvailableTrashWorkspaceSet())) {
        workspaceSet = loggedMember.getAdministratedWorkspaceSet();
        initSecondQuery(null);
      }
      // we have a filter on the query, we must set not -author on all view
      else {
        // we want only filter value in which we are trash workspace admin to have the overhead of two requests
        workspaceSet = Util.interSet(getAvailableTrashWorkspaceSet(), loggedMember.getAdministratedWorkspaceSet());
        // In case the user only have Read so he can see it
        if (Util.isEmpty(workspaceSet)) {
          setMidsOpAuthor(JcmsUtil.getId(getLoggedMember()));
          workspaceSet = (Set<Workspace>) JcmsUtil.applyDataSelector(trashWorkspaceSet, Data.getReadAuthorizedSelector(loggedMember));
        }
        // Here we want to retrieved the second set
        else if (!Util.isSameContent(workspaceSet, getAvailableTrashWorkspaceSet())) {
          initSecondQuery(Util.subSet(getAvailableTrashWorkspaceSet(), workspaceSet));
        }
      }

      setWorkspaceSet(workspaceSet);
    }

  }

  private void initSecondQuery(Set<Workspace> wrkspcSet) {
    // The second query starts from the same query string, so request filters carry over. The trash
    // settings are then forced again on top of them.
    QueryHandler qh = new QueryHandler(getQueryString());
    qh.setLoggedMember(getLoggedMember());

    // basic mandatory stuff
    qh.setAttribute(TrashConstants.TRASH_QUERY, Boolean.TRUE);
    qh.setSearchInTrash(true);
    qh.setCheckPstatus(false);
    qh.setPstatus(String.valueOf(1884));
    qh.getQueryFilterContext().put(MediaQueryFilter.CTXT_SHOW_ALL_MEDIA, Boolean.TRUE);

    // basic option coming from the TrashApp
    qh.setMidsOpAuthor(JcmsUtil.getId(getLoggedMember()));

    qh.setWorkspaceSet(wrkspcSet);
    // Paging is copied from the main query and both pages are merged, so one result can hold up to
    // twice the page size.
    qh.setStart(getStart());
    qh.setPageSize(getPageSize());
    qh.setPagerAll(getPagerAll());

    qh.setSort(getSort());

    // if no type specified by the DAO the default type will be computed now
    // because we must set it before setTypesOff else
    // default type would not be included
    if (!typesForced) {
      qh.setTypes("Content", "UserContent");
    } else {
      qh.setTypes(getTypes());
    }
    // we off type immediately other call to setTypes won't trigger the auto
    // compute of default type
    qh.setTypesOff();

    secondQuery = qh;
  }

  /**
   * Retrieve the {@link QueryResultSet} of this QueryHandler. if the Query has not been executed, the execution will be done here.
   * 
   * @return {@link QueryResultSet}
   */
  @Override
  public QueryResultSet getResultSet() {
    if (!isLogged()) {
      return new QueryResultSet();
    }

    // The merged result is computed once and cached. Query settings changed afterwards are not
    // reflected.
    if (resultSet == null) {
      resultSet = super.getResultSet();

      if (secondQuery != null) {
        QueryResultSet secondResultSet = secondQuery.getResultSet();
        resultSet.addAll(secondResultSet);
      }
    }

    return resultSet;
  }

  public SortedSet<Publication> getSortedResultSet() {
    // The merged set mixes two queries, so the current sort is applied again through a comparator.
    Comparator c = ComparatorManager.getComparator(Publication.class, getSort());
    return getResultSet().getAsSortedSet(c);
  }

  @Override
  protected String printParams(final AbstractQueryHandler.QueryHandlerPrinter printer) {
    return printParams(printer, null);
  }

  private String printParams(final AbstractQueryHandler.QueryHandlerPrinter printer, Map<String, String[]> extraParams) {
    // The request parameter map cannot be modified, so a copy is taken. Extra params replace
    // request values under the same key.
    Map<String, String[]> allParams = new HashMap<>(request.getParameterMap());

    if (extraParams != null) {
      allParams.putAll(extraParams);
    }

    // Only non-empty values are printed. Display fields, prevDate* fields, jsp and id are dropped
    // from the rebuilt URL.
    allParams.entrySet().stream()
        .filter(entry -> Util.notEmpty(entry.getValue(), true))
        // Does not add display fields "fieldNameDisplay"
        .filter(entry -> !entry.getKey().endsWith("Display"))
        .filter(entry -> !entry.getKey().startsWith("prevDate"))
        .filter(entry -> !"jsp".equals(entry.getKey()))
        .filter(entry -> !"id".equals(entry.getKey()))
        .forEach(entry -> printer.printParam(entry.getKey(), Util.cleanStringArray(entry.getValue())));

    return printer.toString();
  }

  // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  URL/QS STUFF ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

  public String getQueryString(Map<String, String[]> extraParams) {
    AbstractQueryHandler.QueryStringQhPrinter printer = new AbstractQueryHandler.QueryStringQhPrinter();
    return printParams(printer, extraParams);
  }

  public String getAppUrl() {
    return getAppUrl(null);
  }

  public String getAppUrl(Map<String, String[]> extraParams) {
    return "front/trash/trashApp.jsp?" + getQueryString(extraParams);
  }

  /**
   * Any explicit type selection, including the defaults set in init, marks the types as forced for
   * the second query.
   */
  @Override
  public void setTypes(String... types) {
    super.setTypes(types);
    typesForced = true;
  }

  // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  FILTERS/PARAMS STUFF ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

  public boolean showViews() {
    // Admins always get both views. Other members need admin rights on one filtered workspace or,
    // with no filter, on some workspace.
    if (isAdmin) {
      return true;
    }

    if (Util.notEmpty(getAvailableTrashWorkspaceSet())) {
      for (Object item : getAvailableTrashWorkspaceSet()) {
        Workspace wrkspc = (Workspace) item;
        if (loggedMember.isAdmin(wrkspc)) {
          return true;
        }
      }
      return false;
    } else {
      return loggedMember.isWorkAdmin();
    }
  }

  /**
   * @param value "MY" or "ALL"
   */
  public void setView(String value) {
    // An unknown name yields null, and init then falls back to MY.
    view = Enums.getIfPresent(View.class, value).orNull();
  }

  public boolean isAllView() {
    return (view == View.ALL);
  }

  public ControlSettings<?> getViewSettings() {
    EnumerateSettings enumSettings = new EnumerateSettings();
    enumSettings.name("view");
    enumSettings.value(view);
    enumSettings.enumLabels("jcms.trashapp.sidebar.views.mine", "jcms.trashapp.sidebar.views.all");
    enumSettings.enumValues(View.MY.toString(), View.ALL.toString());
    enumSettings.onChange("ajax-refresh");
    return enumSettings;
  }

  Set<Workspace> trashWorkspaceSet = null;

  /**
   * Set workspace set on which the trash is available
   */
  public void setTrashWrkspc(String... trashWrkspc) {
    trashWorkspaceSet = channel.getDataSet(trashWrkspc, Workspace.class, true);
  }

  /**
   * @return Set<Workspace> on which the trash is available
   */
  public Set<Workspace> getAvailableTrashWorkspaceSet() {
    return trashWorkspaceSet;
  }

  /**
   * The workspace column is shown when there is no workspace restriction, when several workspaces
   * are involved, or in the ALL view.
   */
  public boolean showWorkspaceColumn() {
    Set<Workspace> wrkspcSet = getWorkspaceSet();
    return Util.isEmpty(wrkspcSet) || (Util.getSize(wrkspcSet) > 1) || view == View.ALL;
  }


  public ControlSettings<?> getWorkspacesSettings() {
    WorkspaceSettings ws = new WorkspaceSettings();

    ws.name("trashWrkspc");
    Set<Workspace> availableTrashWorkspaceSet = getAvailableTrashWorkspaceSet();
    ws.value(availableTrashWorkspaceSet);

    // If no available workspaces, then we hide the clear button
    if (Util.isEmpty(availableTrashWorkspaceSet)) {
      ws.addOption("hideClearButton", Boolean.TRUE);
    }

    ws.placeholder("ui.com.lbl.workspace");
    ws.css("no-focus");
    ws.dataAttribute("daldator-action", "ajax-refresh");
    ws.dataAttribute("daldator-event", "change");

    return ws;
  }


  @Override
  public DateSettings getBeginDateSettings() {
    return super.getBeginDateSettings().placeholder("jcms.trashapp.sidebar.filter-date.begin-date.placeholder");
  }


  @Override
  public DateSettings getEndDateSettings() {
    return super.getEndDateSettings().placeholder("jcms.trashapp.sidebar.filter-date.end-date.placeholder");
  }

  public ControlSettings<?> getOpAuthorSettings() {
    MemberSettings ms = new MemberSettings();
    ms.filter(MemberSettings.MemberFilter.ACCOUNT);
    ms.name("midsOpAuthor");

    Set<Member> opAuthorSet = channel.getDataSet(getMidsOpAuthor(), Member.class, true);

    // If no opAuthor is selected, we add the hideClearButton option
    ms.value(opAuthorSet);
    if (Util.isEmpty(opAuthorSet)) {
      ms.addOption("hideClearButton", Boolean.TRUE);
    }

    ms.placeholder("jcms.trashapp.sidebar.filter-opauthor.placeholder");
    ms.css("no-focus");
    ms.dataAttribute("daldator-action", "ajax-refresh");
    ms.dataAttribute("daldator-event", "change");

    return ms;
  }

}
