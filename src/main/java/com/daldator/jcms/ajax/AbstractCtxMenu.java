/*
 * Base for AJAX context menus, which write HTML list items into a caller's StringBuffer. The
 * constructor works out two return URLs from the request. The edit, delete, inspect and caddy
 * helpers each append one li item, with a CSS class built from the data's type, and return a
 * status code. The remaining public methods forward to CtxMenuUtil, adding the user language and
 * one of the stored return URLs. addDeleteMenu can overwrite redirect, so items built after it on
 * the same instance use the new value.
 */
package com.daldator.jcms.ajax;

import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TemplatePolicyManager;
import com.daldator.jcms.context.AbstractJcmsAjaxContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.jcms.taglib.CaddyTag;
import com.daldator.jcms.taglib.DeleteTag;
import com.daldator.jcms.taglib.EditTag;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public abstract class AbstractCtxMenu extends AbstractJcmsAjaxContext implements CtxMenuConstants {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = Logger.getLogger(AbstractCtxMenu.class);

  /**
   * URL that menu items send the user back to; setRedirect, including the call inside
   * addDeleteMenu, replaces it.
   */
  protected transient String redirect = "";
  /**
   * Used by the confirm and prompt items that take a question key; without a redirect parameter it
   * is the absolute current URL built with the caddyFilter parameter set to null.
   */
  protected transient String redirectJSNoCaddy = "";

  /**
   * Prefixes nest; for example, CTX_MENU_PUB_CSS_PREFIX is "ctx-edit-pub-", and addEditMenu
   * appends "edit" to give "ctx-edit-pub-edit".
   */
  public static final String CTX_MENU_CSS_PREFIX = "ctx-edit-";
  public static final String CTX_MENU_PUB_CSS_PREFIX = CTX_MENU_CSS_PREFIX + "pub-";
  public static final String CTX_MENU_MBR_CSS_PREFIX = CTX_MENU_CSS_PREFIX + "mbr-";
  public static final String CTX_MENU_GROUP_CSS_PREFIX = CTX_MENU_CSS_PREFIX + "group-";
  public static final String CTX_MENU_WS_CSS_PREFIX = CTX_MENU_CSS_PREFIX + "ws-";
  public static final String CTX_MENU_DATA_CSS_PREFIX = CTX_MENU_CSS_PREFIX + "data-";

  protected AbstractCtxMenu(JcmsJspContext context) {
    super(context);
    javax.servlet.http.HttpServletRequest request = context.getRequest();

    String re = request.getParameter("redirect");
    // An explicit "redirect" request parameter takes priority for both fields; otherwise each is
    // derived from the current request URL.
    this.redirect = Util.notEmpty(re) ? re : ServletUtil.getUrl(request, false);
    this.redirectJSNoCaddy = Util.notEmpty(re) ? re : ServletUtil.getAbsUrlWithUpdatedParam(request, "caddyFilter", null);
  }

  /**
   * Get the Ctx Menu Css Prefix depending on the Data Type
   */

  private String getCtxMenuCssPrefix(Data data) {
    if (data == null) {
      // With no data there is no prefix, so the caller's class is just the bare suffix, such as
      // "delete".
      return "";
    }

    String typePrefix = "";

    // Publication, Member, Group and Workspace each get their own prefix; any other Data type
    // falls back to the generic data prefix.
    if (data instanceof Publication) {
      typePrefix = CTX_MENU_PUB_CSS_PREFIX;
    } else if (data instanceof Member) {
      typePrefix = CTX_MENU_MBR_CSS_PREFIX;
    } else if (data instanceof Group) {
      typePrefix = CTX_MENU_GROUP_CSS_PREFIX;
    } else if (data instanceof Workspace) {
      typePrefix = CTX_MENU_WS_CSS_PREFIX;
    } else {
      typePrefix = CTX_MENU_DATA_CSS_PREFIX;
    }

    return typePrefix;
  }

  // Returns 1 when the item is active, 2 when it is disabled
  protected int addEditMenu(StringBuffer sb, Data data, boolean isActive, boolean popup) {

    String label = glp("ui.com.alt.edit");
    // The return URL is encoded as a parameter value, and the parameters that follow are joined
    // with "&amp;" because the string ends up inside HTML markup.
    String redirectParam = "redirect=" + ServletUtil.encodeURL(redirect);
    String usage = "edit";
    if (popup) {
      redirectParam += "&amp;popupEdition=true";
      // Added only in popup mode, and only when the AJAX parameter map holds a first value that
      // reads as true; if the parameter is missing, the default is false.
      if (parameterMap != null && Util.toBoolean(Util.getFirst(parameterMap.get("redirectOnClosePopup")), false)) {
        redirectParam += "&amp;redirectOnClosePopup=true";
      }
      usage = "editPopup";
    }

    String typePrefix = getCtxMenuCssPrefix(data);
    String cssClass = typePrefix + "edit";

    // An inactive item still renders, with the "disabled" class added; the label is also used as
    // the item's title.
    sb.append("<li title='" + label + "' " + "class='icon " + (isActive ? "" : "disabled") + " " + cssClass + "' >");
    // The template usage ("edit" or "editPopup") is resolved for this data, and in popup mode the
    // icon also gets the "popup popup-lg" classes.
    EditTag.getEditIcon(data.getId(),
                        contextPath,
                        userLang,
                        TemplatePolicyManager.getInstance().getTemplateUsage(data, usage),
                        "",
                        "edittag-edit",
                        label,
                        label,
                        redirectParam,
                        null,
                        true,
                        sb,
                        popup ? "popup popup-lg" : "",
                        null);

    sb.append("</li>");

    return isActive ? 1 : 2;
  }

  // Returns 1 when the item is active, 2 when it is disabled
  protected int addDeleteMenu(StringBuffer sb, Data data, String onclick, boolean isActive) {

    // Even when the caller passes true, the item is disabled (return value 2) unless the data's
    // own delete check for the logged member passes.
    isActive = isActive && data.checkDelete(loggedMember).isOK();

    String label = glp("ui.com.btn.delete");
    String typePrefix = getCtxMenuCssPrefix(data);
    String cssClass = typePrefix + "delete";

    sb.append("<li class='icon " + (isActive ? "" : "disabled") + " " + cssClass + "' >");

    String displayUrl = data.getDisplayUrl(userLocale);

    // Matches when redirect equals the display URL or ends with it; for example, an absolute
    // redirect ending in a relative display URL still matches.
    boolean hasSameRedirect = (Util.notEmpty(redirect) && (redirect.equals(displayUrl) || redirect.endsWith(displayUrl)));

    if (hasSameRedirect) {
      // Overwrites the field rather than a local, so every item added later by this instance
      // returns to the delete redirect.
      setRedirect(EditDataHandler.getDeleteRedirect(data, userLocale));
    }

    // The delete icon receives redirect after any replacement made above.
    sb.append(DeleteTag.getDeleteIcon(data, contextPath, userLang, redirect, label, onclick));

    sb.append("</li>");

    return isActive ? 1 : 2;
  }

  // Returns 0 when the member has no access to the inspector, 1 otherwise
  protected int addInspectMenu(StringBuffer sb, Data data) {
    // Members without access to "admin/dev" get no item, and the 0 return tells the caller that
    // nothing was appended.
    if (!checkAccess("admin/dev")) {
      return 0;
    }

    String action = "inspect";
    String textKey = "ui.adm.data-inspector.link";
    // Carries a CSRF token from HttpUtil, and the anchor below opens it as a modal through its
    // "modal" class.
    String url = HttpUtil.getUrlWithCSRFToken("admin/editDataId.jsp?opInspect=true&amp;dataId=" + data.getId(), channel.getCurrentServletRequest(), true);

    openItem(sb, true, CTX_MENU_DATA_CSS_PREFIX + "inspectMenu");
    sb.append("<a class='modal' href='" + url + "'>");
    // closeItem takes "inspect" as its image and the i18n key as its label, and ends the item
    // opened above after the anchor is written.
    closeItem(sb, action, textKey);

    return 1;
  }

  protected int addCaddyMenu(StringBuffer out, Data data) {

    // The li wrapper is written here, and CaddyTag fills it with the icon for this data and the
    // current caddy; the item always counts as 1.
    out.append("<li class=\"icon ctx-edit-data-caddy-add\" >");
    CaddyTag.getDataCaddyIcon(out, data, contextPath, userLang, null, null, true, caddy);
    out.append("</li>");

    return 1;
  }

  // setter
  public void setRedirect(String re) {
    // Affects every item added afterwards that forwards redirect.
    redirect = re;
  }

  // forward
  public void addItemSeparator(StringBuffer sb) {
    CtxMenuUtil.addItemSeparator(sb);
  }

  public void addItem(StringBuffer sb, boolean active, String label, String image, String url) {
    // Like most forwarding methods, this passes the current redirect as the return URL.
    CtxMenuUtil.addItem(sb, getUserLang(), active, label, image, url, redirect, (String) null);
  }

  public void addItem(StringBuffer sb, boolean active, String label, String image, String url, String cssClass) {
    CtxMenuUtil.addItem(sb, getUserLang(), active, label, image, url, redirect, cssClass);
  }

  public void addItem(StringBuffer sb, boolean active, String label, String image, String url, String cssClass, String extraAttributes) {
    CtxMenuUtil.addItem(sb, userLang, active, label, image, url, redirect, cssClass, null, extraAttributes);
  }

  /**
   * When includeParamReturn is false, no return URL is passed at all.
   */
  public void addItem(StringBuffer sb, boolean active, String label, String image, String url, boolean includeParamReturn) {
    CtxMenuUtil.addItem(sb, getUserLang(), active, label, image, url, includeParamReturn ? redirect : null, (String) null);
  }

  public void addItemWithOnclick(StringBuffer sb, boolean active, String label, String image, String url, String onclick) {
    CtxMenuUtil.addItemWithOnclick(sb, getUserLang(), active, label, image, url, onclick, redirect);
  }

  public void addItemWithOnclick(StringBuffer sb, boolean active, String label, String image, String url, String onclick, String extraAttributes) {
    CtxMenuUtil.addItemWithOnclick(sb, getUserLang(), active, label, image, url, onclick, extraAttributes, redirect);
  }

  public void addItemWithConfirm(StringBuffer sb, boolean active, String label, String image, String url, String questionKey) {
    // This overload passes redirectJSNoCaddy as the return URL.
    CtxMenuUtil.addItemWithConfirm(sb, getUserLang(), active, label, image, url, questionKey, redirectJSNoCaddy, contextPath);
  }

  public void addItemWithConfirm(StringBuffer sb, boolean active, String label, String image, String url, String questionKey, String onclick) {
    // Passes the caller's onclick where the other overload passes redirectJSNoCaddy, so no return
    // URL is sent.
    CtxMenuUtil.addItemWithConfirm(sb, getUserLang(), active, label, image, url, questionKey, onclick, contextPath);
  }

  public void addItemWithJSConfirm(StringBuffer sb, boolean active, String label, String image, String url, String question) {
    CtxMenuUtil.addItemWithJSConfirm(sb, getUserLang(), active, label, image, url, question);
  }

  public void addItemWithPrompt(StringBuffer sb, boolean active, String label, String image, String url, String questionKey, String errorKey, String onclick) {
    // Passes redirectJSNoCaddy along with onclick; the shorter overload below passes neither.
    CtxMenuUtil.addItemWithPrompt(sb, getUserLang(), active, label, image, url, questionKey, redirectJSNoCaddy, errorKey, onclick);
  }

  public void addItemWithPrompt(StringBuffer sb, boolean active, String label, String image, String url, String questionKey, String errorKey) {
    CtxMenuUtil.addItemWithPrompt(sb, getUserLang(), active, label, image, url, questionKey, errorKey);
  }

  public void startSubSection(StringBuffer sb, String label, String image) {
    CtxMenuUtil.startSubSection(sb, getUserLang(), label, image);
  }

  public void startSubSection(StringBuffer sb, String label, String image, String titleSection) {
    CtxMenuUtil.startSubSection(sb, getUserLang(), label, image, titleSection);
  }

  public void endSubSection(StringBuffer sb) {
    CtxMenuUtil.endSubSection(sb);
  }

  public void startInfoSection(StringBuffer sb, String label, String image) {
    CtxMenuUtil.startInfoSection(sb, getUserLang(), label, image);
  }

  public void endInfoSection(StringBuffer sb) {
    CtxMenuUtil.endInfoSection(sb);
  }

  public void addInfo(StringBuffer sb, String label, String info) {
    CtxMenuUtil.addInfo(sb, getUserLang(), label, info);
  }

  public void addInfoText(StringBuffer sb, String content) {
    CtxMenuUtil.addInfoText(sb, content);
  }

  public void addInfoImage(StringBuffer sb, String content) {
    CtxMenuUtil.addInfoImage(sb, content);
  }

  public void openItem(StringBuffer sb, boolean active) {
    CtxMenuUtil.openItem(sb, active);
  }

  public void openItem(StringBuffer sb, boolean active, String css) {
    // The css class is added to the opened item, as addInspectMenu does with its inspectMenu
    // class.
    CtxMenuUtil.openItem(sb, active, css);
  }

  public void closeItem(StringBuffer sb, String image, String label) {
    // Completes an item started with openItem after the caller appends its own link markup.
    CtxMenuUtil.closeItem(sb, getUserLang(), image, label);
  }

}
