/*
 * Renders a workflow portlet as a collapsible tree of workspaces, listing the publications the
 * logged member can work on. The constructor does all of the selection. It narrows the member's
 * publications by the portlet's queries, keeps those that are workable, in the pstatus range and
 * not hidden, and groups them per workspace. If it finds nothing to show, it instead sets the
 * portlet as hidden and returns early. printWSTreeWF then recurses from the root workspaces and
 * shows a workspace only if it or a descendant has tasks. It calls printWSTasks for each
 * workspace's own items. Callers should check isPortletMustNotBeDisplayed before printing, because
 * the per-workspace map is left unset after an early return.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.taglib.EditTag;
import com.daldator.util.Util;

import generated.PortletSelection;
import generated.PortletWorkflow;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

public class PortletWorkflowTreeHelper {

  public static final String REVISION     = "$Revision: 28041 $";

  private static Logger      logger       = Logger.getLogger(PortletWorkflowTreeHelper.class);

  private Channel            channel      = Channel.getChannel();
  /**
   * True when any tree child of the portal is a PortletSelection; printWSTasks reads it to choose
   * the extra URL parameter.
   */
  private boolean            hasPortletSelection;

  private Set<Publication>   allResultSet;
  private boolean            portletMustNotBeDisplayed = false;
  private int                truncateSize;
  /**
   * -1 means no limit, mapped from 0 by the constructor.
   */
  private int                maxItemPerWorkspace;
  /**
   * Only workspaces with at least one matching publication become keys, ordered by Workspace's
   * natural order in the TreeMap.
   */
  private Map<Workspace, Set<Publication>> workspacesWithTasksMap;
  private Set<Workspace>     workspacesWithTasks;

  private HttpServletRequest request;
  private PageContext        pageContext;
  private Member             loggedMember;
  private String             userLang;
  private JspWriter          out;
  private PortletWorkflow    box;

  public PortletWorkflowTreeHelper(PortletWorkflow box,
                                   HttpServletRequest request,
                                   PageContext pageContext,
                                   Member loggedMember,
                                   Workspace currWorkspace,
                                   JspWriter out) {
    this.box = box;
    this.out = out;
    this.request = request;
    this.loggedMember = loggedMember;
    // Falls back to the channel language when the request has no "userLang" attribute.
    this.userLang = Util.getString(request.getAttribute("userLang"), channel.getLanguage());
    this.pageContext = pageContext;

    PortalInterface portal = (PortalInterface) request.getAttribute("Portal");

    Set<Publication> pubSet = channel.getPublicationSet(Publication.class, loggedMember, false);
    Set querySet = new TreeSet();
    String[] queries = box.getQueries();
    // Each non-empty query runs without pstatus checks, and the results are unioned before being
    // intersected with pubSet. If every query returns nothing, pubSet stays unfiltered. Example:
    // results {A,B} and {B,C} narrow pubSet to those of A, B and C it contains.
    if (queries != null) {
      for (int i = 0; i < queries.length; i++) {
        String query = queries[i];
        if (!Util.isEmpty(query)) {
          QueryHandler qh = new QueryHandler(query);
          qh.setLoggedMember(loggedMember);
          qh.setCheckPstatus(false);
          querySet.addAll(qh.getResultSet());
        }
      }
      if (Util.notEmpty(querySet)) {
        pubSet = (Set<Publication>) Util.interSet(pubSet, querySet);
      }
    }

    hasPortletSelection = false;
    // Reads the portal from the "Portal" request attribute and stops scanning at the first
    // PortletSelection.
    for (Object child : portal.getAllTreeChildren()) {
      if (child instanceof PortletSelection) {
        hasPortletSelection = true;
        break;
      }
    }

    // An absent member or a non-worker hides the portlet through the else branch.
    if (Util.notEmpty(loggedMember) && loggedMember.isWorker()) {
      Publication.PstatusSelector pstatusSelector = Publication.getPstatusSelector(-11, -1);
      Publication.CanWorkOnSelector canWorkOnSelector = Publication.getCanWorkOnSelector(loggedMember);
      FileDocument.HiddenSelector hiddenSelector = FileDocument.getHiddenSelector();
      // Keeps publications the member can work on whose pstatus lies in the selector's range from
      // -11 to -1, then removes those matched by the hidden selector.
      this.allResultSet = (Set<Publication>) JcmsUtil.applyDataSelector(pubSet, new AndDataSelector(new AndDataSelector(canWorkOnSelector, pstatusSelector), new ReverseDataSelector(hiddenSelector)));

      Set<Workspace> allWorkspaces = Workspace.getAllWorkspaceSet(loggedMember);
      // With no workspaces the portlet is hidden whatever hideIfNoItem says.
      if (allWorkspaces.isEmpty()) {
        request.setAttribute("ShowPortalElement", Boolean.FALSE);
        portletMustNotBeDisplayed = true;
        return;
      }

      // When hideIfNoItem is off, an empty result still shows the portlet with an empty tree.
      if (box.getHideIfNoItem() && this.allResultSet.isEmpty()) {
        request.setAttribute("ShowPortalElement", Boolean.FALSE);
        portletMustNotBeDisplayed = true;
        return;
      }

      truncateSize = box.getTruncateItemsLength();
      // A length of 0 or less keeps titles whole.
      truncateSize = (truncateSize <= 0) ? Integer.MAX_VALUE : truncateSize;
      maxItemPerWorkspace = box.getMaximumItemsPerWorkspace();
      // Only 0 is remapped. Example: 0 becomes -1 and lists every item, while 5 stays 5 and lists
      // at most five per workspace.
      maxItemPerWorkspace = (maxItemPerWorkspace == 0) ? -1 : maxItemPerWorkspace;
      TreeSet<Publication> wsResultSet;
      workspacesWithTasksMap = new TreeMap<Workspace,Set<Publication>>();
      for (Workspace ws : allWorkspaces) {
        // Each workspace's items are drawn from allResultSet by the workspace selector, and empty
        // selections are left out of the map.
        wsResultSet = JcmsUtil.select(allResultSet, Publication.getWorkspaceSelector(ws), null);
        if (Util.notEmpty(wsResultSet)) {
          workspacesWithTasksMap.put(ws, wsResultSet);
        }
      }
      // A keySet view of the map, used to test whether any descendant workspace has tasks.
      workspacesWithTasks = workspacesWithTasksMap.keySet();
    } else {
      request.setAttribute("ShowPortalElement", Boolean.FALSE);
      portletMustNotBeDisplayed = true;
      return;
    }
  }

  public boolean isPortletMustNotBeDisplayed() {
    return portletMustNotBeDisplayed;
  }

  public void setPortletMustNotBeDisplayed(boolean portletMustNotBeDisplayed) {
    this.portletMustNotBeDisplayed = portletMustNotBeDisplayed;
  }

  public Set<Publication> getAllResultSet() {
    return allResultSet;
  }

  /**
   * Starts from the root workspaces when workspace is empty, otherwise from its direct
   * subworkspaces. Recursion depth follows workspace nesting.
   */
  public void printWSTreeWF(Workspace workspace) throws IOException {
    Set<Workspace> subWS = Util.isEmpty(workspace) ? Workspace.getRootWorkspaces(null, loggedMember) : workspace.getSubWorkspaces(loggedMember);
    if (Util.isEmpty(subWS)) {
      return;
    }

    Set<Workspace> displayedSubWS = new TreeSet<Workspace>();
    for (Workspace subWorkspace : subWS) {
      if (Util.notEmpty(getWSResultSet(subWorkspace)) || Util.notEmpty(Util.interSet(subWorkspace.getAllSubWorkspaces(loggedMember), workspacesWithTasks))) {
        displayedSubWS.add(subWorkspace);
      }
    }

    int cpt = 0;
    for (Workspace subWorkspace : displayedSubWS) {
      ++cpt;
      Set<Publication> wsResultSet = getWSResultSet(subWorkspace);
      if (Util.isEmpty(wsResultSet) && Util.isEmpty(Util.interSet(subWorkspace.getAllSubWorkspaces(loggedMember), workspacesWithTasks))) {
        continue;
      }

      String wsTitle = "";
      // Example: with truncateSize 10, an 18-character title is shortened by Util.truncate with
      // "...", and the full title moves into the link's title attribute.
      if (subWorkspace.getTitle(userLang).length() <= truncateSize) {
        wsTitle = subWorkspace.getTitle(userLang);
      } else {
        wsTitle += Util.truncate(subWorkspace.getTitle(userLang), truncateSize, "...");
      }
      // Joins the portlet id and workspace id, so the nested list's id stays distinct when several
      // portlets show the same workspace. toggleUL uses this id and swaps the plus and minus
      // icons.
      String theId = box.getId() + "_" + subWorkspace.getId();
      out.println("<li>");
      out.println("<img onclick=\"toggleUL(event, '" + theId + "',this," + "'images/daldator/icons/minus.gif','images/daldator/icons/plus.gif');\"" + " src='images/daldator/icons/plus.gif' class='clickable' alt='' style='vertical-align:middle;' />");
      out.println("<img src='" + subWorkspace.getIcon() + "' alt='' class='icon' />");
      out.println(" <a href=\"work/workList.jsp?ws=" + subWorkspace.getId() + "\" " + "title=\"" + Util.escapeHtml(subWorkspace.getTitle(userLang).length() > truncateSize ? subWorkspace.getTitle(userLang) : "") + "\">" + Util.escapeHtml(wsTitle) + "</a>");
      if (Util.notEmpty(wsResultSet)) {
        // Shows "limit / total" when the limit is below the total. Example: limit 5 with 12 items
        // prints (5 / 12).
        out.print("&nbsp; (" + ((maxItemPerWorkspace != -1) && (maxItemPerWorkspace < wsResultSet.size()) ? maxItemPerWorkspace + " / " : "") + wsResultSet.size() + ")");
      }
      // The nested list starts hidden and holds this workspace's tasks followed by its displayed
      // subworkspaces.
      out.println("<ul id='" + theId + "' style='display: none;'>");
      printWSTasks(wsResultSet, cpt,displayedSubWS.size());
      printWSTreeWF(subWorkspace);
      out.println("</ul>");
      out.println("</li>");
    }
  }

  /**
   * Prints items in the set's iteration order, stopping after maxItemPerWorkspace of them unless
   * the limit is -1.
   */
  private void printWSTasks(Set<Publication> wsResultSet, int wsSpotNumber,int numberOfWs) throws IOException {
    int spotNumber= 0;
    for (Publication pub : wsResultSet) {
      ++spotNumber;
      if ((maxItemPerWorkspace != -1) && (spotNumber > maxItemPerWorkspace)) {
        break;
      }
      out.println("<li style='padding-left: 12px;'>");
      // The tag is set up by hand with the page context, publication, popup mode, icon, title key
      // and tab 4, so it writes its edit link through that page context.
      EditTag editTag = new EditTag();
      editTag.setPageContext(pageContext);
      editTag.setPub(pub);
      editTag.setPopup(true);
      editTag.setIcon("images/daldator/icons/editWF.gif");
      editTag.setIconTitle("ui.com.alt.validate");
      editTag.setOpenTab(4);

      // We fake the before and after body invocation.
      try {
        editTag.doAfterBody();
      } catch (JspException e) {
        logger.warn("Jsp Exception of rendering os EditTag : not supposed to be possible", e);
      }
      try {
        editTag.doEndTag();
      } catch (JspException e) {
        logger.warn("Jsp Exception of rendering os EditTag : not supposed to be possible", e);
      }

      // The link tooltip holds the author and the workflow state label, plus the full title when
      // the shown title is truncated.
      String title = pub.getAuthor() + " - " + pub.getWFStateLabel(userLang);
      if (pub.getTitle(userLang).length() > truncateSize) {
        title += " - " + pub.getTitle(userLang);
      }
      // "&amp;preview=true" is appended only when the portal contains a PortletSelection.
      String url = JcmsUtil.getDisplayUrl(pub, (Locale) request.getAttribute("userLocale"), hasPortletSelection ? "&amp;preview=true" : "", true);
      String pubTitle = "";
      if (pub.getTitle(userLang).length() <= truncateSize) {
        pubTitle = pub.getTitle(userLang);
      } else {
        pubTitle += Util.truncate(pub.getTitle(userLang), truncateSize, "...");
      }
      // The title and tooltip are HTML-escaped, while the URL is written as getDisplayUrl returned
      // it.
      out.println("<a href=\"" + url + "\" title=\"" + Util.escapeHtml(title) + "\" >" + Util.escapeHtml(pubTitle) + "</a>");
      out.println("</li>");
    }
  }

  private Set<Publication> getWSResultSet(Workspace subWorkspace) {
    if (subWorkspace == null) {
      return null;
    } else {
      if(workspacesWithTasksMap.containsKey(subWorkspace)) {
        return workspacesWithTasksMap.get(subWorkspace);
      } else {
        return Util.EMPTY_TREESET;
      }
    }
  }

}
