/*
 * Answers workspace queries for a logged member in two ways. getResults delegates to
 * WorkspaceManager and the recent-history manager and groups their output in a WorkspaceResult.
 * getResultSet filters the workspace data set itself through selectors joined with AND. Both read
 * the same flag and filter fields, which are filled either by the setters or by
 * parseQueryStringParam from request parameters. printParams writes the non-default fields back
 * under the same parameter names.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.handler.AbstractQueryHandler;
import com.daldator.jcms.portlet.Portal;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.recenthistory.RecentHistoryManager;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Handler used in queries concerning workspaces.
 */
public class WorkspaceQueryHandler extends AbstractQueryHandler<Workspace> {

  public static final String REVISION = "$Revision: 129415 $";

  private static final Logger LOGGER = Logger.getLogger(WorkspaceQueryHandler.class);

  /**
   * Free text matched against workspace titles; null or empty means no text filter in either
   * result method.
   */
  private String workspaceQuery;
  private boolean opSearch;
  private boolean belongsToWorkspace;
  private boolean worker;
  private boolean showModel;
  private boolean withPortal;
  /**
   * The three filters are kept as strings that the setters pass through HttpUtil.validateString
   * with a fixed list of choices, and that readers fall back to "all" for through Util.getString.
   */
  private String wsType;
  private String wsModel;
  private String wsState;

  public WorkspaceQueryHandler() {
    super();
  }

  public WorkspaceQueryHandler(String workspaceQuery) {
    this(workspaceQuery, null);
  }

  public WorkspaceQueryHandler(String workspaceQuery, HttpServletRequest request) {
    init(workspaceQuery, request);
  }

  private boolean validateSearch() {
    return Util.notEmpty(getWorkspaceQuery());
  }

  /**
   * Returns the workspaces matching the query, or, when no query is given, the recently
   * consulted workspaces and the other workspaces.
   * 
   * @return A Grouped result
   */
  public WorkspaceResult getResults() {
    // A non-empty query selects search mode, where recent history is not consulted and the result
    // holds only the searched set; showModel is used only in this branch.
    if (validateSearch()) {
      Set searchedWorkspaceSet = WorkspaceManager.getSearchedWorkspaceSet(getLoggedMember(),
          getUserLang(), getWorkspaceQuery(), isWithPortal(), isShowModel());
      return new WorkspaceResult(searchedWorkspaceSet);
    } else {
      Set recentWorkspaceSet = RecentHistoryManager.getInstance().getRecentWorkspaceSet(
          getLoggedMember(), getUserLang(), isBelongsToWorkspace(), isWorker(), isWithPortal());
      // The recent set is handed to the manager when it builds the other set, so it has to be
      // computed first.
      Set otherWorkspaceSet = WorkspaceManager.getOtherWorkspaceSet(getLoggedMember(),
          getUserLang(), recentWorkspaceSet, isBelongsToWorkspace(), isWorker(), isWithPortal());

      return new WorkspaceResult(recentWorkspaceSet, otherWorkspaceSet);
    }
  }

  public Set<Workspace> getResultSet() {
    return getResultSet(null);
  }

  public Set<Workspace> getResultSet(Comparator<? super Workspace> comparator) {
    // Works on a copy of the explicit data set or, when none is set, of every Workspace in the
    // channel, so the source collection is not changed by the filtering.
    Set<Workspace> workspaceSet = new HashSet<>(getDataSet() != null ? getDataSet()
        : channel.getDataSet(Workspace.class));
    // Every selector added below must accept a workspace; the read-right check is always added, so
    // unreadable workspaces are dropped whatever the other filters say.
    List<DataSelector> selectorList = new ArrayList<>();
    // selector => member has autorization on workspace
    selectorList.add(new DataSelector() {
      @Override
      public boolean isSelected(Data d) {
        return (d instanceof Workspace) && d.canBeReadBy(getLoggedMember());
      }
    });
    if (Util.notEmpty(getWorkspaceQuery())) {
      selectorList.add(new Workspace.TitleSelector(getWorkspaceQuery().trim(), userLang));
    }
    if (isWorker()) {
      // selector => display the workspaces where the logged user is a worker
      selectorList.add(new DataSelector() {
        @Override
        public boolean isSelected(Data d) {
          // With no logged member this selector rejects everything, so worker=true yields an empty
          // set for anonymous requests; the belongsToWorkspace selector behaves the same way.
          return d instanceof Workspace && isLogged() && getLoggedMember().isWorker((Workspace) d);
        }
      });
    }

    if (isBelongsToWorkspace()) {
      // selector => display the workspaces where the logged user is a member
      selectorList.add(new DataSelector() {
        @Override
        public boolean isSelected(Data d) {
          return d instanceof Workspace && isLogged()
              && getLoggedMember().belongsToWorkspace((Workspace) d);
        }
      });
    }

    if (isWithPortal()) {
      // selector => display the workspaces which have a readable home portal
      selectorList.add(new DataSelector() {
        @Override
        public boolean isSelected(Data d) {
          if (!(d instanceof Workspace)) {
            return false;
          }
          PortalInterface homePortal = ((Workspace) d).getHomePortal();
          if (homePortal == null) {
            return false;
          }
          // Only a home portal that is a Portal is checked for read rights; any other
          // PortalInterface passes as long as it is not null.
          if ((homePortal instanceof Portal) && !((Portal) homePortal).canBeReadBy(getLoggedMember())) {
            return false;
          }
          return true;
        }
      });
    }

    // Example: "cs" keeps only collaborative spaces, while "ws" wraps the same selector in
    // ReverseDataSelector to keep the others; "all", an unset value or any other string adds no
    // selector.
    switch (Util.getString(wsType, "all")) {
      case "cs":
        selectorList.add(new Workspace.CollaborativeSpaceSelector());
        break;
      case "ws":
        selectorList.add(new ReverseDataSelector(new Workspace.CollaborativeSpaceSelector()));
        break;
      case "all":
      default:
        break;
    }

    // Same pattern for models. With wsType "cs" and wsModel "false", only readable collaborative
    // spaces that are not models remain.
    switch (Util.getString(wsModel, "all")) {
      case "true":
        selectorList.add(new Workspace.ModelWorkspaceSelector());
        break;
      case "false":
        selectorList.add(new ReverseDataSelector(new Workspace.ModelWorkspaceSelector()));
        break;

      case "all":
      default:
        break;
    }

    // "opened" keeps workspaces accepted by OpenWorkspaceSelector, and "closed" keeps the ones it
    // rejects.
    switch (Util.getString(wsState, "all")) {
      case "opened":
        selectorList.add(new Workspace.OpenWorkspaceSelector());
        break;
      case "closed":
        selectorList.add(new ReverseDataSelector(new Workspace.OpenWorkspaceSelector()));
        break;
      case "all":
      default:
        break;
    }

    // The selectors are combined into one AndDataSelector and applied to the copy. The result is
    // ordered by the given comparator, which is null when the no-argument overload is used.
    DataSelector selector = selectorList.size() == 0 ? null
        : new AndDataSelector(selectorList.toArray(new DataSelector[selectorList.size()]));
    return JcmsUtil.select(workspaceSet, selector, comparator);
  }

  public String getWorkspaceQuery() {
    return workspaceQuery;
  }

  public void setWorkspaceQuery(String workspaceQuery) {
    this.workspaceQuery = workspaceQuery;
  }

  public boolean isOpSearch() {
    return opSearch;
  }

  public void setOpSearch(boolean opSearch) {
    this.opSearch = opSearch;
  }

  public boolean isBelongsToWorkspace() {
    return belongsToWorkspace;
  }

  public void setBelongsToWorkspace(boolean belongsToWorkspace) {
    this.belongsToWorkspace = belongsToWorkspace;
  }

  public boolean isWorker() {
    return worker;
  }

  public void setWorker(boolean worker) {
    this.worker = worker;
  }

  public boolean isShowModel() {
    return showModel;
  }

  public void setShowModel(boolean showModel) {
    this.showModel = showModel;
  }

  public boolean isWithPortal() {
    return withPortal;
  }

  public void setWithPortal(boolean withPortal) {
    this.withPortal = withPortal;
  }

  public void setWsType(String val) {
    // getResultSet compares the stored value against these same literals.
    wsType = HttpUtil.validateString(val, "all|ws|cs");
  }

  public String getWsType() {
    return wsType;
  }

  public void setWsModel(String val) {
    wsModel = HttpUtil.validateString(val, "all|true|false");
  }

  public String getWsModel() {
    return wsModel;
  }

  public void setWsState(String val) {
    wsState = HttpUtil.validateString(val, "all|opened|closed");
  }

  public String getWsState() {
    return wsState;
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @Override
  protected void parseQueryStringParam(String name, String[] values) {
    // Only the first value of each parameter is read and unknown names are ignored; boolean flags
    // default to false when Util.toBoolean cannot read the value.
    if (name.equals("text")) {
      setWorkspaceQuery(values[0]);
    } else if (name.equals("belongsToWorkspace")) {
      setBelongsToWorkspace(Util.toBoolean(values[0], false));
    } else if (name.equals("worker")) {
      setWorker(Util.toBoolean(values[0], false));
    } else if (name.equals("showModel")) {
      setShowModel(Util.toBoolean(values[0], false));
    } else if (name.equals("withPortal")) {
      setWithPortal(Util.toBoolean(values[0], false));
    } else if (name.equals("wsType")) {
      setWsType(values[0]);
    } else if (name.equals("wsModel")) {
      setWsModel(values[0]);
    } else if (name.equals("wsState")) {
      setWsState(values[0]);
    }
  }

  @Override
  protected String printParams(AbstractQueryHandler.QueryHandlerPrinter printer) {
    if (Util.notEmpty(getWorkspaceQuery())) {
      printer.printParam("text", getWorkspaceQuery());
    }
    if (isBelongsToWorkspace()) {
      printer.printParam("belongsToWorkspace", true);
    }
    if (isWorker()) {
      printer.printParam("worker", true);
    }
    if (isShowModel()) {
      printer.printParam("showModel", true);
    }
    if (isWithPortal()) {
      printer.printParam("withPortal", true);
    }
    // Filters that are unset or equal to "all" are left out, so the printed parameters hold only
    // what narrows the result and parse back through parseQueryStringParam.
    if (!"all".equals(Util.getString(wsType, "all"))) {
      printer.printParam("wsType", wsType);
    }
    if (!"all".equals(Util.getString(wsModel, "all"))) {
      printer.printParam("wsModel", wsModel);
    }
    if (!"all".equals(Util.getString(wsState, "all"))) {
      printer.printParam("wsState", wsState);
    }

    return printer.toString();
  }

  @Override
  public String toString() {
    return "loggedMember=[" + getLoggedMember() + "] workspaceQuery=[" + getWorkspaceQuery()
        + "] belongsToWorkspace=[" + isBelongsToWorkspace() + "] worker=[" + isWorker()
        + "] showModel=[" + isShowModel() + "] wsType=[" + getWsType() + "] wsModel=["
        + getWsModel() + "] wsState=[" + getWsState() + "]";
  }

}
