package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.caddy.Caddy;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Renders a caddy icon link for one data, a collection of data, or one of several query strings.
 */
public class CaddyTag extends TagSupport {
  public static final String REVISION = "$Revision: 135164 $";

  private static final String ICON_CADDY           = "caddy-in";
  private static final String ICON_CADDY_OUT       = "caddy-out";
  private static final String ICON_CADDY_REPLACE   = "caddy-replace";
  private static final String ICON_CADDY_QUERY_OUT = "caddy-query-out";
  
  String               action                  = null;
  Data                 data                    = null;
  Collection<? extends Data> collection        = null;
  String               queryString             = null;
  String               groupQueryString        = null;
  String               memberQueryString       = null;
  String               dbMemberQueryString     = null;
  String               workspaceQueryString    = null;
  String               allMemberQueryString    = null;
  boolean              checkPstatus            = true;
  boolean              showAllMedia            = false;

  String               icon                    = ICON_CADDY;
  String               iconOut                 = ICON_CADDY_OUT;
  String               css                     = null;
  boolean              displayLinkText         = false;
  boolean              displayTitle            = true;

  public void setData(Data d) {
    this.data = d;
  }

  public void setPub(Publication p) {
    this.data = p;
  }

  public void setCollection(Collection<? extends Data> collection) {
    // A one-element collection is handled as a single data, so it gets the single-data titles and
    // in/out state.
    if (collection != null && collection.size() == 1) {
      data = (Data)Util.getFirst(collection);
    }
    else {
      this.collection = collection;
    }
  }

  /**
   * Ignore data and collection and perform an action by queryString
   * 
   * @param qs Query String
   */
  public void setQueryString(String qs) {
    this.queryString = qs;
  }

  /**
   * Ignore data and collection and perform an action by group queryString
   * @param qs
   */
  public void setGroupQueryString(String qs) {
    this.groupQueryString = qs;
  }

  /**
   * Ignore data and collection and perform an action by member queryString
   * @param qs
   */
  public void setMemberQueryString(String qs) {
    this.memberQueryString = qs;
  }

  public void setDbMemberQueryString(String qs) {
    this.dbMemberQueryString = qs;
  }

  /**
   * @param qs
   */
  public void setAllMemberQueryString(String qs) {
    this.allMemberQueryString = qs;
  }

  public void setWorkspaceQueryString(String qs) {
    this.workspaceQueryString = qs;
  }

  /**
   * Activate or desactivate Pstatus checking of the caddy query.<br>
   *        Note: true is default value
   * @param checkPstatus
   */
  public void setCheckPstatus(boolean checkPstatus) {
    this.checkPstatus = checkPstatus;
  }

  /**
   * @param showAllMedia passed to the caddy query as cadShowAllMedia
   */
  public void setShowAllMedia(boolean showAllMedia) {
    this.showAllMedia = showAllMedia;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public void setIcon(String icon) {
    // Null is ignored, so the default icon stays.
    if (icon != null) {
      this.icon = icon;
    }
  }

  public void setIconOut(String iconOut) {
    if (iconOut != null) {
      this.iconOut = iconOut;
    }
  }

  /**
   * @param css A stylesheet class to add to the caddy-icon
   */
  public void setCss(String css) {
    if (css != null) {
      this.css = css;
    }
  }
  
  /**
   * @param displayLinkText display an additional link text after the caddy action icon
   */
  public void setDisplayLinkText(boolean displayLinkText) {
    this.displayLinkText = displayLinkText;
  }

  public void setDisplayTitle(boolean b) {
    this.displayTitle = b;
  }

  // --------------------------------------------------------------------
  public boolean isAccessGranted(HttpServletRequest request) {
    // Sources are tested in this order: collection or queryString, then group, member, DB member,
    // all-member, workspace, and data last. The first one set decides.
    Member loggedMember = (Member)request.getAttribute("loggedMember");
    Workspace workspace = (Workspace) request.getAttribute("workspace");
    
    // Check if logged-in member can use Caddy in general
    if (loggedMember == null) {
      return false;
    }
    else if (! loggedMember.canUseCaddy()) {
      return false;
    }
    
    // Query or QueryString caddy? Full access since it's based on logged-in member
    else if (Util.notEmpty(collection) || Util.notEmpty(queryString)) {
      return true;
    }

    // Group String Query?
    else if (Util.notEmpty(groupQueryString)) {
      return Caddy.checkCaddyAccess(Group.class, loggedMember, workspace);
    }

    // Member String Query?
    else if (Util.notEmpty(memberQueryString)) {
      return Caddy.checkCaddyAccess(Member.class, loggedMember, workspace);
    }

    // Db Member String Query?
    else if (Util.notEmpty(dbMemberQueryString)) {
      return Caddy.checkCaddyAccess(DBMember.class, loggedMember, workspace);
    }

    // All Member String Query?
    else if (Util.notEmpty(allMemberQueryString)) {
      // All-member access is granted if either member type is allowed.
      return Caddy.checkCaddyAccess(Member.class, loggedMember, workspace) || Caddy.checkCaddyAccess(DBMember.class, loggedMember, workspace);
    }

    // Workspace String Query?
    else if (Util.notEmpty(workspaceQueryString)) {
      return Caddy.checkCaddyAccess(Workspace.class, loggedMember, workspace);
    }

    // Data object?
    else if (data != null) {
      // Every Publications are allowed to be dropped into the all-datatypes Caddy
      if (data instanceof Publication) {
        return true;
      }
      return Caddy.checkCaddyAccess(data.getClass(), loggedMember, workspace);
    }

    // Don't allow usage by default
    return false;
  }

  // --------------------------------------------------------------------
  @Override
  public int doStartTag() throws JspException {
    boolean isDBData   = data instanceof DBData;
    boolean isDBMember = data instanceof DBMember;
    boolean isDBPublication = isDBData && data instanceof Publication;

    // DBData that are not DBMembers or Publications should not be added to caddy. 
    if (isDBData && !isDBMember && !isDBPublication) {
      clean();
      return SKIP_BODY;
    }

    // Always ignore non persisted datas 
    if (data != null && !data.isPersisted()) {
      clean();
      return SKIP_BODY;
    }

    // Precondition to Active or Desactive CaddyIcon
    HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
    JspWriter out = pageContext.getOut();
    // The caddy is shown when the displayCaddy attribute is absent.
    if (! Util.toBoolean(request.getAttribute("displayCaddy"), true)) {
      clean();
      return SKIP_BODY;
    }
    
    // Check access
    if (! isAccessGranted(request)) {
      clean();
      return SKIP_BODY;
    }

    // Create CadDy Icon
    Caddy caddy = Caddy.getCaddy(request);
    
    // Prepare Parameters
    // Change keys title if we work with more than one data
    String keyTitleAdd = "ui.com.alt.add-caddy";
    String keyTitleOut = "ui.com.alt.out-caddy";
    String keyTitleReplace = "ui.com.alt.replace-caddy";
    
    // Check in Or Out
    boolean inCaddy = false;
    
    // IF true, it's about datas. If else, it's about query
    boolean isadminTypeCaddy = true;

    // Buffer for paramters
    StringBuffer allParams = new StringBuffer();
    
    // Only one data
    if (data != null) {
      allParams.append("&amp;cadIds=").append(data.getId());
      inCaddy = caddy.contains(data);
    }
    // Collection of datas
    else if (Util.notEmpty(collection)) {
      // Manage multiple data or query case
      boolean first = true;
      for (Data d : collection) {
        allParams.append("&amp;cadIds=").append(d.getId());
        // Check in Or Out only using in the first data state.
        if (first) {
          inCaddy = caddy.contains(d);
          first = false;
        }
      }
      keyTitleAdd = "ui.com.alt.add-caddy.datas";
      keyTitleOut = "ui.com.alt.out-caddy.datas";
      keyTitleReplace = "ui.com.alt.replace-caddy.datas";
    }
    // Query caddy
    else if (Util.notEmpty(queryString)) {
      allParams.append("&amp;cadCheckPstatus=").append(checkPstatus);
      allParams.append("&amp;cadShowAllMedia=").append(showAllMedia);
      allParams.append("&amp;cadQueryString=").append(ServletUtil.encodeURL(queryString));
      isadminTypeCaddy = false;
      keyTitleAdd = "ui.com.alt.add-caddy.query";
      keyTitleOut = "ui.com.alt.out-caddy.query";
      keyTitleReplace = "ui.com.alt.replace-caddy.query";
      // Overrides any value from setIconOut; clean() restores the default afterwards.
      iconOut = ICON_CADDY_QUERY_OUT;
    }
    // Group Query caddy
    else if (Util.notEmpty(groupQueryString)) {
      allParams.append("&amp;cadDataType=Group");
      allParams.append("&amp;cadGroupQueryString=").append(ServletUtil.encodeURL(groupQueryString));
      isadminTypeCaddy = false;
      keyTitleAdd = "ui.com.alt.add-caddy.query";
      keyTitleOut = "ui.com.alt.out-caddy.query";
      keyTitleReplace = "ui.com.alt.replace-caddy.query";
      iconOut = ICON_CADDY_QUERY_OUT;
    }
    // Member Query caddy
    else if (Util.notEmpty(memberQueryString)) {
      allParams.append("&amp;cadDataType=Member");
      allParams.append("&amp;cadMemberQueryString=").append(ServletUtil.encodeURL(memberQueryString));
      isadminTypeCaddy = false;
      keyTitleAdd = "ui.com.alt.add-caddy.query";
      keyTitleOut = "ui.com.alt.out-caddy.query";
      keyTitleReplace = "ui.com.alt.replace-caddy.query";
      iconOut = ICON_CADDY_QUERY_OUT;
    }
    // DBMember Query caddy
    else if (Util.notEmpty(dbMemberQueryString)) {
      allParams.append("&amp;cadDataType=DBMember");
      allParams.append("&amp;cadDbMemberQueryString=").append(ServletUtil.encodeURL(dbMemberQueryString));
      isadminTypeCaddy = false;
      keyTitleAdd = "ui.com.alt.add-caddy.query";
      keyTitleOut = "ui.com.alt.out-caddy.query";
      keyTitleReplace = "ui.com.alt.replace-caddy.query";
      iconOut = ICON_CADDY_QUERY_OUT;
    }
    // AllMember Query caddy
    else if (Util.notEmpty(allMemberQueryString)) {
      allParams.append("&amp;cadDataType=Member");
      allParams.append("&amp;cadAllMemberQueryString=").append(ServletUtil.encodeURL(allMemberQueryString));
      isadminTypeCaddy = false;
      keyTitleAdd = "ui.com.alt.add-caddy.query";
      keyTitleOut = "ui.com.alt.out-caddy.query";
      keyTitleReplace = "ui.com.alt.replace-caddy.query";
      iconOut = ICON_CADDY_QUERY_OUT;
    }
    // Workspcae Query caddy
    else if (Util.notEmpty(workspaceQueryString)) {
      allParams.append("&amp;cadDataType=Workspace");
      allParams.append("&amp;cadWorkspaceQueryString=").append(ServletUtil.encodeURL(workspaceQueryString));
      isadminTypeCaddy = false;
      keyTitleAdd = "ui.com.alt.add-caddy.query";
      keyTitleOut = "ui.com.alt.out-caddy.query";
      keyTitleReplace = "ui.com.alt.replace-caddy.query";
      iconOut = ICON_CADDY_QUERY_OUT;
    }
    // No case.: stopping
    else {
      clean();
      return SKIP_BODY;
    }

    try {   
      // Falls back to the channel language when no userLang attribute is set.
      String userLang = Util.getString(request.getAttribute("userLang"), Channel.getChannel().getLanguage());
      StringBuffer html = new StringBuffer(200);
      getCaddyIcon(html, ServletUtil.getContextPath(request), userLang, action, css, icon, iconOut,
                   keyTitleAdd, keyTitleOut, keyTitleReplace, allParams.toString(), isadminTypeCaddy, inCaddy,
                   displayLinkText, displayTitle);
      out.println(html.toString());
      
    } catch (IOException e) {
      throw new JspException("CaddyTag: " + e.getMessage());
    } finally {
      // Runs even when writing fails, so the handler is reset either way.
      clean();
    }

    return SKIP_BODY;
  }

  /**
   * Restores these fields to their declared defaults.
   */
  protected void clean() {
    action                  = null;
    data                    = null;
    collection              = null;
    queryString             = null;
    groupQueryString        = null;
    memberQueryString       = null;
    dbMemberQueryString     = null;
    workspaceQueryString    = null;
    allMemberQueryString    = null;
    checkPstatus            = true;
    showAllMedia            = false;

    icon                    = ICON_CADDY;
    iconOut                 = ICON_CADDY_OUT;
    css                     = null;
    displayLinkText         = false;
    displayTitle            = true;
  }

  @Override
  public int doEndTag() {
    return EVAL_PAGE;
  }

  // -----------------------------------------------------------------------
  // Static method
  
  public static void getDataCaddyIcon(StringBuffer sb, Data data, String ctxPath, String userLang, String action, String css, boolean displayLinkText, Caddy caddy) {
    getDataCaddyIcon(sb, data, ctxPath, userLang, action, css, displayLinkText, caddy, true);
  }
  
  public static void getDataCaddyIcon(StringBuffer sb, Data data, String ctxPath, String userLang, String action, String css, boolean displayLinkText, Caddy caddy, boolean displayTitle) {
    // A null caddy shows the add state.
    boolean inCaddy = caddy != null && caddy.contains(data);

    getCaddyIcon(sb, ctxPath, userLang, action, css, ICON_CADDY, ICON_CADDY_OUT, 
                 "ui.com.alt.add-caddy", "ui.com.alt.out-caddy", "ui.com.alt.replace-caddy",
                 "&amp;cadIds=" + data.getId(), true, inCaddy, displayLinkText, displayTitle);
  }

  /**
   * Helper to get Caddy Icon and put it into the Stringbuffer.
   * 
   * @param sb
   * @param userLang
   * @param action
   * @param allParams
   * @param isadminTypeCaddy
   * @param inCaddy
   */
  public static void getCaddyIcon(StringBuffer sb, String ctxPath, String userLang, String action, String css, String icon,
                                  String iconOut, String keyTitleAdd, String keyTitleOut, String keyTitleReplace,
                                  String allParams, boolean isadminTypeCaddy, boolean inCaddy, boolean displayLinkText) {
    getCaddyIcon(sb, ctxPath, userLang, action, css, icon, iconOut, keyTitleAdd, keyTitleOut, keyTitleReplace, allParams, isadminTypeCaddy, inCaddy, displayLinkText, true);
  }
  public static void getCaddyIcon(StringBuffer sb, String ctxPath, String userLang, String action, String css, String icon,
      String iconOut, String keyTitleAdd, String keyTitleOut, String keyTitleReplace,
      String allParams, boolean isadminTypeCaddy, boolean inCaddy, boolean displayLinkText, boolean displayTitle) {
    // Append eventual action to the parameters
    if (Util.notEmpty(action)) {
      // An action overrides the computed state: "remove" shows the out icon and title, any other
      // action shows the add state, and "replace" uses its own title and icon.
      allParams += "&amp;cadAction=" + action;
      // The action determines the inCaddy state
      inCaddy = ("remove".equals(action));
      // Change KeyTitle in case of "addChildren"
      if ("addCategorysChildren".equals(action)) {
        keyTitleAdd = "ui.com.alt.add-caddy.cat-children";
      } else if ("replace".equals(action)) {
        inCaddy = false;
      }
    }
    if (Util.notEmpty(css)) {
      allParams += "&amp;cadCss=" + ServletUtil.encodeURL(css);
    }
    // Icons are passed only when they differ from the defaults, e.g. "caddy-in" adds no cadIcon
    // parameter.
    if (Util.notEmpty(icon) && !icon.equals(ICON_CADDY)) {
      allParams += "&amp;cadIcon=" + ServletUtil.encodeURL(icon);
    }
    if (Util.notEmpty(iconOut) && !iconOut.equals(ICON_CADDY_OUT)) {
      allParams += "&amp;cadIconOut=" + ServletUtil.encodeURL(iconOut);
    }
    if (displayLinkText) {
      allParams += "&amp;cadDisplayLinkText=true";
    }
    
    // Prepare title according to inCaddy state.
    String titleAdd = JcmsUtil.glp(userLang, keyTitleAdd);
    String titleOut = JcmsUtil.glp(userLang, keyTitleOut);

    // Prepare Final Title
    String title;
    String actualIcon;
    if ("replace".equals(action)) {
      title = JcmsUtil.glp(userLang, keyTitleReplace);
      actualIcon = ICON_CADDY_REPLACE;
    }
    else {
      title = inCaddy ? titleOut : titleAdd;
      actualIcon = inCaddy ? iconOut : icon;
    }
    
    // Build Caddy Icon
    sb.append("<a href=\"");
    sb.append("work/caddy/caddyPopin.jsp?");
    // Remove unwanted starting "&amp;" or "&". The parameter stream must start with the first parameter 
    sb.append(allParams.startsWith("&amp;") ? allParams.substring("&amp;".length()) : allParams.startsWith("&") ? allParams.substring("&".length()) : allParams);
    sb.append("\"");
    sb.append(" data-daldator-action=\"popin\"");
    // The data attribute keeps the leading separator.
    sb.append(" data-daldator-caddy-params=\"").append(allParams).append("\"");
    sb.append(" class=\"caddyUpdate ");
    if (Util.notEmpty(css)) {
      sb.append(css);
    }
    sb.append("\"");
    // When link text is displayed it already shows the title, so no title attribute is added.
    if(displayTitle && !displayLinkText) {
      sb.append(" title=\"").append(title).append("\"");
    }
    sb.append(">");
    sb.append(IconManager.getInstance().getHtmlIcon(actualIcon, null, null, "caddyImgOn"));
    if (displayLinkText) {
      sb.append("<span class=\"desc\">")
        .append(" ")
        .append(title)
        .append("</span>");
    } 
    sb.append("</a>");
  }
}
