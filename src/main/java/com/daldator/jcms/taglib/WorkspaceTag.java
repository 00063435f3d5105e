package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * WorkspaceTag The WorkspaceTag implements the UI widget to handle workspace changes. Usage: 
 * 
 *    <daldator:workspace allWorkspaceUrl="anUrl" updateUrl="true" />
 *   
 * Attributes: 
 *  - allWorkspace (boolean): include an "all workspaces" option in the widget
 *  - allWorkspaceUrl (String): force an url for the "all workspace" option
 *  - updateUrl (boolean): no workspace link (same area)
 */
public class WorkspaceTag extends TagSupport {

  public static final String                HIERARCHICAL_WS_MENU_LIMIT  = "hierarchical-ws.menu-limit";

  public static final String                REVISION                    = "$Revision: 119523 $";
  
  private static final Logger               logger                      = Logger.getLogger(WorkspaceTag.class);

  public final String                       ALL_ICON                    = "work-filter-off";
  public final String                       ARROW_ICON                  = "combo-arrowdn";
  
  // Estimated size for an anchor infos - used preset the ws combo string buffer
  final int ESTIMATED_ANCHOR_SIZE = 190;

  public static final String		WORKSPACE_LINK_MODIFIER		= "work/workspace/workspaceLinkModal.jsp";

  protected JcmsJspContext jcmsContext      = null;

  // PRIVATE : Cached infos
  protected String                          altWorkArea;
  protected String                          altChangeWorkspace;
  protected String                          altChangeWorkspaceAttrEncoded;
  protected String                          urlWorkArea;
  protected String                          urlWorkAreaUpdate;
  
  // PUBLIC : Attributes
  protected boolean 											allWorkspace								= true;
  protected String 												allWorkspaceUrl 						= "";
  protected boolean updateUrl = false;
  protected String customIcon;

  // Called by generated code for initialization
  public int doStartTag() throws JspException {
    // Rebuild the context when the request-scoped one belongs to another page context.
    jcmsContext = (JcmsJspContext)pageContext.getRequest().getAttribute("jcmsContext");
    if (jcmsContext.getPageContext() != pageContext) {
      jcmsContext = new JcmsJspContext(pageContext);
    }
    
    HttpServletRequest request = jcmsContext.getRequest();
    Workspace currentWorkspace = jcmsContext.getWorkspace();
    String lang     = jcmsContext.getUserLang();
    Member member = jcmsContext.getLoggedMember();
    // Nothing is rendered without a logged member, a language and a current workspace. These
    // returns skip clean().
    if (member == null || Util.isEmpty(lang) || currentWorkspace == null) {
      return SKIP_BODY;
    }

    SortedSet<Workspace> workingSet = Workspace.getAllWorkingWorkspaceSet(member, jcmsContext);
    if (Util.isEmpty(workingSet)) {
      return SKIP_BODY;
    }

    // The portal pages set "EditPortal"; on other pages the portal edition is off.
    boolean isEditPortal = Boolean.TRUE.equals(request.getAttribute("EditPortal"));
    // Both URLs end with "?" or "&amp;" so that "ws=..." can be appended directly.
    urlWorkArea = (isEditPortal ? "work/pubBrowser.jsp?mode=all&amp;super=com.daldator.jcms.portlet.PortalElement&amp;" 
                                : "work/pubBrowser.jsp?");
    urlWorkAreaUpdate = urlWorkArea; 
    if (updateUrl) {
      // Rebuilds the current request URL with the workspace, parent, filter and redirect
      // parameters removed, and forbidden set to the browser page.
      String[] names = new String[] {"ws", Workspace.PARENT_WORKSPACE_PARAMNAME, "workspaceFilter", "redirect", "forbidden"};
      String[] values = new String[] {null, null, null, null, "work/pubBrowser.jsp"};
      urlWorkAreaUpdate = ServletUtil.getUrlWithUpdatedParams(request, names, values) + "&amp;";
    }
      
    altWorkArea = JcmsUtil.glp(lang, isEditPortal ? "ui.com.alt.workportlet" : "ui.com.alt.work");
    altChangeWorkspace = JcmsUtil.glp(lang, "ui.wrksp-tag.title.changews");
    // Encoded once, then reused for every combo title and icon.
    altChangeWorkspaceAttrEncoded = HttpUtil.encodeForHTMLAttribute(altChangeWorkspace);

    if (Util.isEmpty(workingSet)) {
      return SKIP_BODY;
    }
    
    StringBuilder buffer = null;
    if (workingSet.size() > 1) {
      // Above the hierarchical limit, a single link to the modal chooser replaces the full list.
      boolean useModal = workingSet.size() > Channel.getChannel().getHierarchicalWorkspaceLimit();
      int initSize = useModal ? 1 : workingSet.size();
      buffer = new StringBuilder(initSize * ESTIMATED_ANCHOR_SIZE + 500);
      
      Workspace favWs = member.getFavoriteWorkspace(currentWorkspace, null);

      // The main anchor opens the chooser page preselected on the favorite workspace when there is
      // one. It shows that workspace's icon, else the current one's.
      String href = WORKSPACE_LINK_MODIFIER + "?opChange=true&amp;urlWorkAreaUpdate=" + ServletUtil.encodeURL(urlWorkAreaUpdate) + (favWs == null ? "" : "&amp;ws=" + favWs.getId());
      printWorkspace(buffer, null, href + "&amp;modal=false", null, favWs != null ? favWs.getIcon() : currentWorkspace.getIcon(), lang, null);
      if (useModal) {
        printWorkspaceModalCombo(buffer, currentWorkspace, member, lang, workingSet);
      } else {
        printWorkspaceCombo(buffer, currentWorkspace, member, lang, workingSet, request);
      }
    } else {
      buffer = new StringBuilder(ESTIMATED_ANCHOR_SIZE);
      // With one workspace there is no combo, only a direct link.
      Workspace ws = workingSet.first();
      printWorkspace(buffer, ws, urlWorkAreaUpdate + "&amp;ws=" + ws.getId(), null, ws.getIcon(), lang, null);
      buffer.append("&nbsp;");
    }

    try {
      // A write failure is only logged, and clean() still runs.
      pageContext.getOut().write(buffer.toString());
    } catch (IOException e) {
      logger.warn("An exception occured while writing output", e);
    }

    clean();
    return SKIP_BODY;
  }

  // Called by generated code after the tag has been parsed
  public int doEndTag() {
    return EVAL_PAGE;
  }

  // Reset internal parameters
  public void clean() {
    // Resets the per-use context, updateUrl and customIcon.
    jcmsContext = null;
    
    updateUrl = false;
    customIcon = null;
  }

  protected void printWorkspace(StringBuilder out, Workspace ws, String url, String label, String icon, String lang, String onclick) {
    printWorkspace(out, ws, url, label, icon, lang, onclick, false);
  }
  
  protected void printWorkspace(StringBuilder out, Workspace ws, String url, String label, String icon, String lang, String onclick, boolean isAllWorkspace) {
    out.append("<a href='").append(Util.getString(url, "")).append("'");

    // Compute icon
    String iconToUse = icon;
    // customIcon only replaces the icon of label-less anchors, i.e. the main link. Combo entries
    // always pass a label.
    if (label == null && customIcon != null) {
      iconToUse = customIcon;
    }

    // CSS
    out.append(" class='ws-label ");
    // The current workspace is matched by identity against the current JCMS context's workspace.
    JcmsContext channel = Channel.getChannel().getCurrentJcmsContext();
    // Add css for "all-workspaces" link
    if (isAllWorkspace) {
      out.append("ws-all ");
    }
    // Add css for model workspace
    if (ws != null && ws.isModel()) {
      out.append("ws-model ");
    }
    // CSS for current workspace
    if (channel.getWorkspace() == ws) {
      out.append("ws-current ");
    }
    
    out.append("'");

    // OnClick used in ctxmenu for instance
    if (Util.notEmpty(onclick)) {
      out.append(" onclick='").append(onclick).append("'");
    }

    // Compute title to set
    String title = null;
    // Title precedence: the "all workspaces" label, then the workspace title, then the work-area
    // label.
    if (isAllWorkspace) {
      title = HttpUtil.encodeForHTMLAttribute(JcmsUtil.glp(lang, "ui.work.mn.allworkspace"));
    } else if (ws != null) {
      title = HttpUtil.encodeForHTMLAttribute(ws.getTitle(lang), true);
    } else {
      title = HttpUtil.encodeForHTMLAttribute(altWorkArea);
    }
    out.append(" title=\"").append(title).append("\">");
    out.append(IconManager.getInstance().getHtmlIcon(iconToUse, title));
    if (Util.notEmpty(label)) {
      out.append("&nbsp;").append(HttpUtil.encodeForHTML(label));
    }
    out.append("</a>");
  }

  protected void printWorkspaceCombo(StringBuilder out, Workspace currentWorkspace, Member member, String lang, SortedSet<Workspace> wset, HttpServletRequest request) {
    // print combo arrow
    out.append("<a href='#' class='ctxmenu ctxWsMenu' title=\"");
    out.append(altChangeWorkspaceAttrEncoded).append("\">");
    out.append(IconManager.getInstance().getHtmlIcon(ARROW_ICON, altChangeWorkspaceAttrEncoded));
    out.append("</a>");
    // The menu list is emitted once per request. Later tags print only the arrow, which opens the
    // existing ctxWsMenu. A null request also yields only the arrow.
    if (request == null || Util.toBoolean(request.getAttribute("WorkspaceTag.CTXMENU"), false)) {
      return;
    }

    request.setAttribute("WorkspaceTag.CTXMENU", "true");
    
    // UL
    out.append("<ul class='ctxMenu click overflow' id='ctxWsMenu' style='display: none;'>");

    // All-workspaces
    if (isAllWorkspace()) {
      Workspace favWs = member.getFavoriteWorkspace(currentWorkspace, null);
      // An explicit allWorkspaceUrl wins. Otherwise the link targets the favorite workspace with
      // workspaceFilter=false.
      String wsUrl = Util.notEmpty(getAllWorkspaceUrl()) 
                   ? getAllWorkspaceUrl()
                   : urlWorkAreaUpdate + "ws=" + JcmsUtil.getId(favWs) + "&amp;workspaceFilter=false";
      out.append("<li class='icon'>");
      printWorkspace(out, favWs, wsUrl, JcmsUtil.glp(lang, "ui.work.mn.allworkspace"), ALL_ICON, lang, null, true);
      out.append("</li>");
    }

    // Workspaces
    for (Workspace aw: wset) {
      out.append("<li class='icon'>");
      printWorkspace(out, aw, urlWorkAreaUpdate + "ws=" + aw.getId(), aw.getTitle(lang), aw.getIcon(), lang, null);
      out.append("</li>");
    }
    
    // Close UL
    out.append("</ul>");
  }

  /**
   * Modal variant: one arrow link to the chooser page and no inline list. Returning false from
   * onclick stops plain navigation.
   */
  protected void printWorkspaceModalCombo(StringBuilder out, Workspace currentWorkspace, Member member, String lang, SortedSet<Workspace> wset) {
    String href = WORKSPACE_LINK_MODIFIER + "?urlWorkAreaUpdate=" + ServletUtil.encodeURL(urlWorkAreaUpdate);
    out.append("<a href=\"").append(href).append("\"");
    out.append(" class=\"ctxMenu modal js-visible\" onclick=\"return false;\" title=\"");
    out.append(altChangeWorkspaceAttrEncoded).append("\">");
    out.append(IconManager.getInstance().getHtmlIcon(ARROW_ICON, altChangeWorkspaceAttrEncoded));;
    out.append("</a>");
  }
	
 /**
  * Gets whether the tag will display an all workspaces option.  
  * @return true if all workspace option should be shown
  */
 public boolean isAllWorkspace() {
   return allWorkspace;
 }

 /**
  * Determine whether to show all workspaces option. By default, it shows all workspaces.
  * @param allWorkspace true if all workspace is to be displayed. 
  */
 public void setAllWorkspace(boolean allWorkspace) {
   this.allWorkspace = allWorkspace;
 }

 /**
  * Gets the url of all workspaces 
  * 
  * @return a string representing the url of all workspaces
  */
 public String getAllWorkspaceUrl() {
   return allWorkspaceUrl;
 }

 /**
  * Determine the url of all workspace option if it is to be displayed.
  * @param allWorkspaceUrl the url of all workspaces
  */
 public void setAllWorkspaceUrl(String allWorkspaceUrl) {
   this.allWorkspaceUrl = allWorkspaceUrl;
 }

 /**
  * Determines whether to update URL.
  * @param updateUrl true if updating url is to be done
  */
  public void setUpdateUrl(boolean updateUrl) {
    this.updateUrl = updateUrl;
    }
  /**
   * Determines whether to update URL
  * @return true if update URL is required.
  */
  public boolean getUpdateUrl() {
    return updateUrl;
    }
  
  /**
   * Sets the custom icon to be used in the combo
   * @param icon an icon
   */
  public void setIcon(String icon) {
    this.customIcon =  icon;
  }

}
