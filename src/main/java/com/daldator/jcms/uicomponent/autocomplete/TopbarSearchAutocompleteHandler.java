package com.daldator.jcms.uicomponent.autocomplete;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceManager;
import com.daldator.jcms.workspace.WorkspaceResult;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The whole result is computed once in init(), and getResult() only hands back that object. Each
 * set stays null when its search is skipped.
 */
public class TopbarSearchAutocompleteHandler
    extends AbstractSearchAutocompleteHandler<TopbarSearchAutocompleteResult> {
  
  /** String representing the default JSP to render the autocompletion in the topbar */
  public static final String JCORE_AUTOCOMPLETE_AC_TOPBAR_SEARCH_DEFAULT_JSP = "jcore/autocomplete/acTopbarSearch.jsp";
  
  /**
   * Fields to be used to search the matching publications, comma separated.
   */
  public static final String CHANNEL_TOPBAR_SEARCH_PORTLET_FIELDS_PROP = "channel.topbar.search-portlet.fields";
  
  public static final String REVISION = "$Revision: 134826 $";

  private static final Logger logger = Logger.getLogger(TopbarSearchAutocompleteHandler.class);

  private static final String TOPBAR_SEARCH_AUTOCOMPLETE_JSP_PROP = "jcms.topbar-autocomplete-jsp";
  private static final String GENERATED_COLLABORATIVE_SPACE_CLASSNAME = "generated.CollaborativeSpace";
  
  /** The representation of the autocompleted result */
  private TopbarSearchAutocompleteResult result = new TopbarSearchAutocompleteResult();
  
  @Override
  protected void init() {
    super.init();
    
    // Without a portlet, or without its searchIn field, member search stays off; the missing field
    // is only logged.
    if (getPortletSearch() != null) {
      try {
        // Search in member is enabled when the searchIn field contains "searchInMembers"
        String val[] = (String[]) getPortletSearch().getFieldValue("searchIn");
        if (Util.arrayContains(val, "searchInMembers")) {
          setSearchInMembers(true);
        }
      } catch (NoSuchFieldException e) {
        logger.warn("Could not get field searchIn for PortletSearch", e);
      }
    }
    
    // Order matters: initMemberSet returns early unless the searchIn check above has already
    // enabled member search. Workspaces are searched on every request, publications only when a
    // portlet is set.
    initMemberSet();
    initWorkspaceSet();
    initPublicationSet();
  }

  /**
   * Initializes the member list corresponding to the query string
   */
  private void initMemberSet() {
    if (!isSearchInMembers()) {
      return;
    }
  
    AllMemberQueryHandler qh = new AllMemberQueryHandler();
    qh.setRequest(request);
    qh.setText(getAutocomplete());
    // The sort comes from "query.sort.mbr.topbar" and falls back to "relevance".
    qh.setSort(channel.getProperty("query.sort.mbr.topbar", "relevance"));
    qh.setEnabled(true);
    qh.setAttribute("jcms.live-search", true);
    qh.setLoggedMember(loggedMember);
    List<String> ids = qh.getIdResultList();
    // The linked set keeps the members in query result order.
    this.result.setMemberSet(JcmsUtil.idCollectionToDataLinkedHashSet(ids, Member.class));
  }
  
  /**
   * Initializes the workspace list corresponding to the query string.
   */
  private void initWorkspaceSet() {
    // Get the list of Workspaces whose name matches the pattern
    Set<Workspace> matchingSet = WorkspaceManager.getSearchedWorkspaceSet(getLoggedMember(), getUserLang(), getAutocomplete(), true, false);
    WorkspaceResult wsr = new WorkspaceResult(matchingSet);
    this.result.setWorkspaceSet(wsr.getSearchedWorkspaceSet());
  }

  /**
   * @return the JSP to display the results
   */
  public static String getAutocompleteJsp() {
    // A site can swap the rendering JSP through the property; otherwise the default path is used.
    return channel.getProperty(TOPBAR_SEARCH_AUTOCOMPLETE_JSP_PROP, JCORE_AUTOCOMPLETE_AC_TOPBAR_SEARCH_DEFAULT_JSP);
  }
  
  /**
   * Records an analytics event for the autocompleted query.
   * 
   * @param qh the query handler used for the search
   */
  private void addStat(QueryHandler qh) {
    // Add stat on autocompleted queryString
    EventData topbarSearchEvent = new EventData("AC_SEARCH", loggedMember, null, null, request);
    Map<String, String> topbarSearchMetadata =  AnalyticsManager.generateAccessContextMap(this.request, topbarSearchEvent);

    topbarSearchMetadata.put("searchType", "instant");

    String qs = qh.getQueryString();
    if (qs != null) {
      topbarSearchMetadata.put("qs", qs);
    }

    // The metadata is copied into the event context only after processQueries, so the event
    // carries the map as that call leaves it.
    AnalyticsManager.processQueries(topbarSearchMetadata);
    topbarSearchEvent.getContext().putAll(topbarSearchMetadata);

    // A failure to record the event is printed and never stops the autocomplete.
    try {
      AnalyticsManager.appendEventData(topbarSearchEvent, this.request);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Initializes the Publication list from the portletSearch query and the `CHANNEL_TOPBAR_SEARCH_PORTLET_FIELDS_PROP` property.
   */
  private void initPublicationSet() {
    
    try {
      // With no portlet, the publication set stays null and no analytics event is recorded.
      if (getPortletSearch() == null) {
        return;
      }
      // The portlet's own "query" field is the base filter, and the typed text narrows it.
      String filter = (String) getPortletSearch().getFieldValue("query");
      QueryHandler qh = getPortletSearch() != null ? new QueryHandler(filter) : new QueryHandler();
  
      qh.setRequest(request);
      qh.setText(getAutocomplete()); // The substring
      qh.setLoggedMember(loggedMember);
      
      String refineQueries = (String) getPortletSearch().getFieldValue("refineQueries");
      // The search is limited to the current workspace only when refineQueries is exactly
      // "CurrentWS".
      if (getPortletSearch() != null && Util.notEmpty(refineQueries) && refineQueries.equals("CurrentWS")) {
        qh.setWorkspace(workspace); 
      }
      qh.setAttribute("jcms.live-search", true);
      qh.setCheckPstatus(true);
      qh.setSort("relevance");
      
      if (getPortletSearch() == null) {
        qh.setTypes("Content", "UserContent");
      }
      
      // The property is split on commas, e.g. "title,abstract" gives the fields title and
      // abstract. The default is "title" only.
      qh.setSearchedFields(Util.split(channel.getProperty(CHANNEL_TOPBAR_SEARCH_PORTLET_FIELDS_PROP, "title"), ","));
  
      QueryResultSet qrs = qh.getResultSet();
      
      // Set the result
      if (qrs != null) {
        this.result.setPublicationSet(qrs.getAsSortedSet());
      }
      
      // Recorded even when the result set was null.
      addStat(qh);
    } catch (NoSuchFieldException e) {
      // Thrown when the portlet lacks "query" or "refineQueries". The publication set stays null
      // and no event is recorded.
      logger.warn("Cannot initialize the publication set of the TopbarSearchAutocompleteHandler");
    }
  }

  /**
   * Returns the first publication of the generated.CollaborativeSpace class in the workspace.
   * Returns null when that class cannot be loaded, the workspace has none, or the first one is
   * empty. Which one counts as first follows the set's iteration order.
   */
  public static <T extends PortletCollection> T getCollaborativeSpace(Workspace ws) {
    Class<T> csClass = null;
    // Check whether there's a collaborative space for this workspace
    try {
      csClass = (Class<T>) channel.getClass(GENERATED_COLLABORATIVE_SPACE_CLASSNAME);
    } catch (ClassNotFoundException ignore) {
    }

    if (csClass == null) {
      return null;
    } else {
      Set<T> pcSet = ws.getPublicationSet(csClass);
      if (Util.isEmpty(pcSet)) {
        return null;
      } else {
        T pc = (T) Util.getFirst(pcSet);
        if (Util.isEmpty(pc)) {
          return null;
        } else {
          return pc;
        }
      }
      
    }
  }

  /**
   * Selects the workspaces whose collaborative space, if any, can be read by the member.
   */
  public static class AccessSelector implements DataSelector {
    private Member m;
    /**
     * Non-workspace data is never selected. A workspace without a collaborative space is always
     * selected; otherwise the space's read right for the member decides.
     */
    public AccessSelector(Member m) {
      this.m = m;
    }
    
    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Workspace)) {
        return false;
      }
      PortletCollection pc = TopbarSearchAutocompleteHandler.getCollaborativeSpace((Workspace) data);
      if (pc == null) {
        return true;
      } else {
        return pc.canBeReadBy(this.m);
      }
    }
  }
  
  
  @Override
  public TopbarSearchAutocompleteResult getResult() {
    return this.result;
  }
}
