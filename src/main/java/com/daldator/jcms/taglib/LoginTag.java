package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.PhotoSize;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.authentication.handlers.DelegationAuthenticationHandler;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * Custom JSP tag handler that display the login/logout and corresponding
 * su-menu
 */
public class LoginTag extends TagSupport {

  /**
   * LoginTag writes the login link for anonymous visitors, and the logout link, the delegation
   * ("su") menu and the logback menu for logged members, all into one buffer.
   */
  public static final String REVISION = "$Revision: 135528 $";

  private static final Logger logger = Logger.getLogger(LoginTag.class);

  protected JcmsJspContext jcmsContext = null;

  boolean displayLinkText = false;

  protected String loginIcon, logoutIcon;

  // Whether the icons were explicitly set, so that initIcons() keeps them
  protected boolean loginIconProvided, logoutIconProvided;

  protected String css = "";

  protected boolean displayLogin = true, displayLogout = true, displaySuLogin = true, displaySuLogout = true;

  public int doStartTag() throws JspException {

    // Backup Jcms context, if needed
    jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
    // The request attribute may hold a context built for another page, such as an including JSP,
    // so a new context bound to this pageContext is created. Request, language and member then
    // come from the current page.
    if (jcmsContext.getPageContext() != pageContext) {
      jcmsContext = new JcmsJspContext(pageContext);
    }

    HttpServletRequest request = jcmsContext.getRequest();
    String userLang = jcmsContext.getUserLang();
    Member loggedMember = jcmsContext.getLoggedMember();

    StringBuffer buffer = new StringBuffer();

    // An icon set explicitly, even to null, is kept. A null logout icon makes printLogout and
    // printLogoutSuMenu write nothing.
    initIcons();

    // The login link is only for visitors who are not logged in, and the other branches only for a
    // logged member, so login and logout never appear together.
    if (displayLogin && null == loggedMember) {
      printLogin(buffer, request, userLang, loggedMember, displayLinkText);
    }

    if (null != loggedMember) {
      if (displaySuLogin) {
        printLoginSuMenu(buffer, request, userLang, loggedMember);
      }
      if (displayLogout) {
        printLogout(buffer, request, userLang, loggedMember, displayLinkText);
      }
      if (displaySuLogout) {
        printLogoutSuMenu(buffer, request, userLang, loggedMember);
      }
    }

    try {
      // All output is written at once. A write failure is only logged and the page keeps
      // rendering.
      pageContext.getOut().write(buffer.toString());
    } catch (IOException e) {
      logger.warn("An exception occured while writing output", e);
    }

    // Reset class variables
    clean();

    return SKIP_BODY;
  }

  public int doEndTag() {
    return EVAL_PAGE;
  }

  /**
   * Clean tag's state
   */
  public void clean() {
    // Only these fields are reset. The display flags and the icon-provided flags keep the values
    // last set on this instance.
    jcmsContext = null;
    displayLinkText = false;
    loginIcon = ResourceHelper.getLoginIcon();
    logoutIcon = ResourceHelper.getLogoutIcon();
    css = "";
  }

  protected void initIcons() {
    // A default is filled in only when no value was ever set through the setter.
    if (!loginIconProvided && loginIcon == null) {
      loginIcon = ResourceHelper.getLoginIcon();
    }
    if (!logoutIconProvided && logoutIcon == null) {
      logoutIcon = ResourceHelper.getLogoutIcon();
    }
  }

  /**
   * Indicates whether to display login/logout link text or not
   * 
   * @param disp
   */
  public void setDisplayLinkText(boolean disp) {
    displayLinkText = disp;
  }

  /**
   * Writes login text and icon
   * 
   * @param buffer
   * @param request
   * @param userLang
   * @param loggedMember
   * @param displayText
   */
  public void printLogin(StringBuffer buffer, HttpServletRequest request, String userLang, Member loggedMember,
                         boolean displayText) {
    String icon = JcmsUtil.glp(userLang, "ui.com.alt.login");
    // getCss() is appended with no separator, so a value needs its own leading space: " btn" gives
    // "ctxLogin btn".
    String cssClass = "ctxLogin" + this.getCss();
    // The current URL is URL-encoded into the redirect parameter so the user returns to this page
    // after login.
    buffer.append("<a class=\"" + cssClass + "\" href='").append(ResourceHelper.getLogin()).append("?redirect=")
          .append(ServletUtil.encodeURL(ServletUtil.getUrl(request)));
    buffer.append("' ").append(JcmsUtil.getUntranslatedZoneAttribute(userLang)).append(">");
    // The localized label serves as the icon's alt text.
    printIcon(buffer, getLoginIcon(), icon, "", null);
    if (displayText) {
      buffer.append(" ").append(icon);
    }
    buffer.append("</a>");
  }

  /**
   * Writes logout text and icon
   * 
   * @param buffer
   * @param request
   * @param userLang
   * @param loggedMember
   * @param displayText
   */
  public void printLogout(StringBuffer buffer, HttpServletRequest request, String userLang, Member loggedMember,
                          boolean displayText) {

    if (logoutIcon == null) {
      return;
    }

    // The confirmation text is carried in the data attribute written below, next to the "modal
    // confirm" classes.
    String cssClass = "ctxLogout modal confirm " + this.getCss();
    String icon = JcmsUtil.glp(userLang, "ui.com.alt.logout");

    buffer.append("<a role=\"button\" title='" + icon + "' class=\"" + cssClass + "\"  href='");
    buffer.append(ResourceHelper.getLogout()).append("' ");
    buffer.append(JcmsUtil.getUntranslatedZoneAttribute(userLang));
    buffer.append(" data-daldator-text=\"").append(JcmsUtil.glp(userLang, "ui.com.alt.logout.confirm")).append("\">");
    printIcon(buffer, getLogoutIcon(), "", "", JcmsUtil.glp(userLang, "ui.com.alt.logout"));
    if (displayText) {
      buffer.append(" ").append(icon);
    }
    buffer.append("</a>");
  }

  /**
   * Writes login as another user menu if the logged-in member has delegation
   * rights defined and has managed to login
   * 
   * @param buffer the string buffer in which html is writen
   * @param request the current request
   * @param userLang user's currently selected language
   * @param loggedMember the logged member, holder of delegation rights
   */
  public void printLoginSuMenu(StringBuffer buffer, HttpServletRequest request, String userLang, Member loggedMember) {
    Set<?> delegationHolderSet = DelegationAuthenticationHandler.getInstance().getDelegationHolderSet(loggedMember);
    // A null or empty delegation set writes nothing.
    if (!Util.notEmpty(delegationHolderSet)) {
      // The logged member has no delegation rights attached to his account
      return;
    }
    String suCssClass = "ctxLoginSuMenu ctxmenu " + this.getCss();
    buffer.append("<a href='#' class=\"" + suCssClass + "\" ").append(JcmsUtil.getUntranslatedZoneAttribute(userLang))
          .append(">");
    buffer.append(IconManager.getInstance().getHtmlIcon(getLoginIcon(), null,
                                                        JcmsUtil.glp(userLang, "ui.fo.login.txt.menu.login"),
                                                        "ctx-caret"));
    buffer.append("</a>");
    // Avoid displaying twice the ul
    if (request == null || Util.toBoolean(request.getAttribute("LoginTag.Login.CTXMENU"), false)) {
      return;
    }
    request.setAttribute("LoginTag.Login.CTXMENU", "true");

    buffer.append("<ul class='ctxMenu click' id='ctxLoginSuMenu' style='display: none;' ")
          .append(JcmsUtil.getUntranslatedZoneAttribute(userLang)).append(">");
    buffer.append("<li class='dropdown-menu-title disabled section'><span>")
          .append(JcmsUtil.glp(userLang, "ui.fo.login.txt.menu.login"))
          .append("</span></li>");
    buffer.append("<li class=\"divider\"></li>");

    Iterator<?> iterator = delegationHolderSet.iterator();
    Member memberToDelegateTo;
    while (iterator.hasNext()) {
      // Set elements are cast to Member; any other element type throws ClassCastException.
      memberToDelegateTo = (Member) iterator.next();
      printSuMenuItem(buffer, request, userLang, loggedMember, memberToDelegateTo, true);
    }

    buffer.append("</ul>");
  }

  /**
   * Writes logout-back as another user menu if the logged-in member has logged
   * in as another user and has delegation rights defined
   * 
   * @param buffer the string buffer in which html is writen
   * @param request the current request
   * @param userLang user's currently selected language
   * @param loggedMember the logged member, holder of delegation rights
   */
  public void printLogoutSuMenu(StringBuffer buffer, HttpServletRequest request, String userLang, Member loggedMember) {

    if (logoutIcon == null) {
      return;
    }

    // The logback menu is written only when the request holds a non-empty su history.
    if (!Util.notEmpty(DelegationAuthenticationHandler.getSuHistory(request))) {
      // The logged member hasn't logged in as another user
      return;
    }

    String suCssClass = "ctxLogbackSuMenu ctxmenu " + this.getCss();
    buffer.append("<a href='#' class=\"" + suCssClass + "\">");
    buffer.append(IconManager.getInstance().getHtmlIcon(getLogoutIcon(), null,
                                                        JcmsUtil.glp(userLang, "ui.fo.login.txt.menu.logback"),
                                                        "ctx-caret"));
    buffer.append("</a>");
    // Avoid displaying twice the ul
    if (request == null || Util.toBoolean(request.getAttribute("LoginTag.Logout.CTXMENU"), false)) {
      return;
    }
    request.setAttribute("LoginTag.Logout.CTXMENU", "true");

    buffer.append("<ul class='ctxMenu click' id='ctxLogbackSuMenu' style='display: none;' ")
          .append(JcmsUtil.getUntranslatedZoneAttribute(userLang)).append(">");
    buffer.append("<li class='dropdown-menu-title disabled section'><span>")
          .append(JcmsUtil.glp(userLang, "ui.fo.login.txt.menu.logback"))
          .append("</span></li>");
    buffer.append("<li class=\"divider\"></li>");

    // The history is copied before reversing, so the request's own history keeps its order.
    List<Member> list = new ArrayList<>(DelegationAuthenticationHandler.getSuHistory(request));
    Collections.reverse(list);

    Iterator<Member> iterator = list.iterator();
    Member memberToDelegateTo;
    while (iterator.hasNext()) {
      memberToDelegateTo = iterator.next();
      // Logback items are written without a confirmation dialog (loggingIn is false).
      printSuMenuItem(buffer, request, userLang, loggedMember, memberToDelegateTo, false);
    }
    // The menu ends with a plain logout entry below a divider.
    buffer.append("<li class=\"divider\"></li>");
    buffer.append("<li class=\"logout-ctx-menu-item\">");
    String cssClass = "modal confirm";
    String logoutMsg = JcmsUtil.glp(userLang, "ui.com.alt.logout");
    buffer.append("<a class=\"" + cssClass + "\"  href='").append(ResourceHelper.getLogout()).append("' ").append(JcmsUtil.getUntranslatedZoneAttribute(userLang)).append(" data-daldator-text=\"").append(JcmsUtil.glp(userLang,
                                                                                                                                                                                                          "ui.com.alt.logout.confirm")).append("\">");
    printIcon(buffer, getLogoutIcon(), logoutMsg, "", JcmsUtil.glp(userLang, "ui.com.alt.logout"));
    buffer.append(" " + JcmsUtil.glp(userLang, "ui.com.alt.logout"));
    buffer.append("</a>");
    buffer.append("</li>");

    buffer.append("</ul>");
  }

  /**
   * Write a login/logback to heldMember link
   * 
   * @param buffer the string buffer in which html is writen
   * @param request the current request
   * @param userLang user's currently selected language
   * @param currentMember the logged member, holder of delegation rights
   * @param heldMember the logged member attached to delegated rights, the be
   *          logged in as
   * @param loggingIn true to login, false to logback
   */
  private void printSuMenuItem(StringBuffer buffer, HttpServletRequest request, String userLang, Member currentMember,
                               Member heldMember, boolean loggingIn) {
    // The configured default photo is used unless the member's photo path is non-empty and the
    // file exists on disk.
    String photoPath = Channel.getChannel().getProperty("memberphoto.default");
    if (Util.notEmpty(heldMember.getPhoto())
        && new File(Channel.getChannel().getRealPath(heldMember.getPhoto())).exists()) {
      photoPath = heldMember.getPhoto();
    }
    // Members the current one cannot delegate to are still listed with their link, but the item
    // gets the "disabled" class.
    boolean isAllowedToLogIn = DelegationAuthenticationHandler.getInstance().canDelegateTo(currentMember, heldMember, request);
    buffer.append("<li class='icon").append(isAllowedToLogIn ? "" : " disabled").append("'>");
    buffer.append("<a href='").append(DelegationAuthenticationHandler.getSuLink(heldMember)).append("'");

    if (loggingIn) {
      // Add confirm class
      buffer.append(" class='modal confirm'");
      // The full name is unescaped and then HTML-encoded so it is encoded exactly once. The whole
      // message is then attribute-encoded, because it goes into a single-quoted attribute.
      String confirmMsg = JcmsUtil.glp("ui.adm.mbr-list.login.msg",
                                       HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(heldMember.getFullName())));
      // The alert paragraph is added unless the property is explicitly false; it defaults to true.
      if (Channel.getChannel().getBooleanProperty("alert.name.security.auth-delegation.enabled", true)) {
        confirmMsg += "<p>"
                      + JcmsUtil.glp("ui.adm.mbr-list.mbr-alerted",
                                     HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(heldMember.getFullName())));
      }
      buffer.append(" data-daldator-text='").append(HttpUtil.encodeForHTMLAttribute(confirmMsg)).append("'");
    }
    buffer.append(">");
    String photo = ThumbnailTag.buildThumbnail(photoPath, PhotoSize.ICON.getWidth(), PhotoSize.ICON.getHeight(),
                                               Channel.getChannel().getProperty("memberphoto.default"));
    buffer.append(" " + IconManager.getInstance().getHtmlIcon(photo, heldMember.getLogin(), null, "photo"));
    buffer.append(" " + heldMember.getDataName(userLang));
    buffer.append("</a>");
    buffer.append("</li>");
  }

  private void printIcon(StringBuffer buffer, String icon, String alt, String cssClass, String title) {
    buffer.append(IconManager.getInstance().getHtmlIcon(icon, title, alt, cssClass));
  }

  public void setLoginIcon(String icon) {
    this.loginIcon = icon;
    this.loginIconProvided = true;
  }

  public void setLogoutIcon(String icon) {
    this.logoutIcon = icon;
    this.logoutIconProvided = true;
  }

  public String getLoginIcon() {
    if (Util.notEmpty(loginIcon)) {
      return loginIcon;
    }
    // A null or empty login icon falls back to "login-delegate", whereas getLogoutIcon falls back
    // to the ResourceHelper default.
    return "login-delegate";
  }

  public String getLogoutIcon() {
    if (Util.notEmpty(logoutIcon)) {
      return logoutIcon;
    }
    return ResourceHelper.getLogoutIcon();
  }

  public String getCss() {
    return css;
  }

  /**
   * Set the CSS classes to add to the element
   * 
   * @param css the css classes to add to the element
   */
  public void setCss(String css) {
    this.css = css;
  }

  public void setDisplayLogin(boolean displayLogin) {
    this.displayLogin = displayLogin;
  }

  public void setDisplayLogout(boolean displayLogout) {
    this.displayLogout = displayLogout;
  }

  public void setDisplaySuLogin(boolean displaySu) {
    this.displaySuLogin = displaySu;
  }

  public void setDisplaySuLogout(boolean displaySu) {
    this.displaySuLogout = displaySu;
  }
}
