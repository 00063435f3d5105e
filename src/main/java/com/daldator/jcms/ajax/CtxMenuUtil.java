package com.daldator.jcms.ajax;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.Jsoup;

/**
 * Static utility methods for CtxMenu.
 *
 * @see CtxMenu
 * @see CategoryCtxMenu
 * @see PublicationCtxMenu
 * @see MemberCtxMenu
 * @see WidgetCtxMenu
 * @see CtxMenuPolicyManager
 */
public class CtxMenuUtil implements CtxMenuConstants {

  /**
   * <p>
   * getRedirectJSNoCaddy.
   * </p>
   *
   * @param req a {@link javax.servlet.http.HttpServletRequest} object
   * @return a {@link java.lang.String} object
   */
  public static String getRedirectJSNoCaddy(HttpServletRequest req) {
    return ServletUtil.getAbsUrlWithUpdatedParam(req, "caddyFilter", null);
  }

  /**
   * <p>
   * addItemSeparator.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   */
  public static void addItemSeparator(StringBuffer sb) {
    sb.append("<li class='divider'></li>");
  }

  /**
   * <p>
   * addItem.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param isEnabled a boolean
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param href a {@link java.lang.String} object
   */
  public static void addItem(StringBuffer sb, String locPrefix, boolean isEnabled, String imgSrc, String label, String href) {
    addItem(sb, locPrefix, isEnabled, imgSrc, label, href, null, null);
  }

  /**
   * <p>
   * addItem.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param isEnabled a boolean
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param href a {@link java.lang.String} object
   * @param redirectUrl a {@link java.lang.String} object
   */
  public static void addItem(StringBuffer sb, String locPrefix, boolean isEnabled, String imgSrc, String label, String href, String redirectUrl) {
    addItem(sb, locPrefix, isEnabled, imgSrc, label, href, redirectUrl, null);
  }

  /**
   * <p>
   * addItem.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param isEnabled a boolean
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param href a {@link java.lang.String} object
   * @param redirectUrl a {@link java.lang.String} object
   * @param cssId a {@link java.lang.String} object
   */
  public static void addItem(StringBuffer sb, String locPrefix, boolean isEnabled, String imgSrc, String label, String href, String redirectUrl, String cssId) {
    addItem(sb, locPrefix, isEnabled, imgSrc, label, href, redirectUrl, cssId, null);
  }

  /**
   * <p>
   * addItem.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param isEnabled a boolean
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param href a {@link java.lang.String} object
   * @param redirectUrl a {@link java.lang.String} object
   * @param cssId a {@link java.lang.String} object
   * @param data a {@link java.util.Map} object
   */
  public static void addItem(StringBuffer sb, String locPrefix, boolean isEnabled, String imgSrc, String label, String href, String redirectUrl, String cssId, Map<String, String> data) {
    openItem(sb, isEnabled);
    appendLink(sb, href, redirectUrl, cssId, data);
    closeItem(sb, locPrefix, imgSrc, label);
  }

  /**
   * <p>
   * addItem.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param isEnabled a boolean
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param href a {@link java.lang.String} object
   * @param redirectUrl a {@link java.lang.String} object
   * @param cssId a {@link java.lang.String} object
   * @param data a {@link java.util.Map} object
   * @param listClass a {@link java.lang.String} object
   */
  public static void addItem(StringBuffer sb, String locPrefix, boolean isEnabled, String imgSrc, String label, String href, String redirectUrl, String cssId, Map<String, String> data, String listClass) {
    openItem(sb, isEnabled, listClass);
    appendLink(sb, href, redirectUrl, cssId, data);
    closeItem(sb, locPrefix, imgSrc, label);
  }

  /**
   * Writes the opening link tag of an item: href with the encoded redirect parameter, css class and data attributes.
   */
  private static void appendLink(StringBuffer sb, String href, String redirectUrl, String cssId, Map<String, String> data) {
    sb.append("<a href='").append(href);
    if (Util.notEmpty(redirectUrl)) {
      if (Util.notEmpty(href) && !href.contains("?")) {
        sb.append("?");
      }
      sb.append("&amp;redirect=").append(ServletUtil.encodeURL(redirectUrl));
    }
    sb.append("' ");
    if (Util.notEmpty(cssId)) {
      sb.append("class='").append(cssId).append("'");
    }
    if (Util.notEmpty(data)) {
      for (String key : data.keySet()) {
        if (key.startsWith("data-")) {
          sb.append(" " + key + "='").append(data.get(key)).append("'");
        } else {
          sb.append(" data-" + key + "='").append(data.get(key)).append("'");
        }
      }
    }
    sb.append(">");
  }
  
  /**
   * <p>
   * addItemWithOnclick.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param isEnabled a boolean
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param href a {@link java.lang.String} object
   * @param onclick a {@link java.lang.String} object
   * @param redirectUrl a {@link java.lang.String} object
   */
  public static void addItemWithOnclick(StringBuffer sb, String locPrefix, boolean isEnabled, String imgSrc, String label, final String href, final String onclick, String redirectUrl) {
    addItemWithOnclick(sb, locPrefix, isEnabled, imgSrc, label, href, onclick, null, redirectUrl);
  }

  /**
   * <p>
   * addItemWithOnclick.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param isEnabled a boolean
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param href a {@link java.lang.String} object
   * @param onclick a {@link java.lang.String} object
   * @param titleKey a {@link java.lang.String} object
   * @param redirectUrl a {@link java.lang.String} object
   */
  public static void addItemWithOnclick(StringBuffer sb, String locPrefix, boolean isEnabled, String imgSrc, String label, final String href, final String onclick, final String titleKey, String redirectUrl) {
    // if disabled, call simpler addItem
    if (!isEnabled) {
      addItem(sb, locPrefix, isEnabled, imgSrc, label, "");
      return;
    }

    openItem(sb, isEnabled);
    sb.append("<a href='");
    if (href != null) {
      sb.append(href);
      if (Util.notEmpty(redirectUrl)) {
        sb.append("&amp;redirect=").append(ServletUtil.encodeURL(redirectUrl));
      }
    } else {
      sb.append("#");
    }
    sb.append("'");
    if (Util.notEmpty(titleKey)) {
      sb.append(" title=\"").append(HttpUtil.encodeForHTMLAttribute(JcmsUtil.glp(locPrefix, titleKey))).append("\"");
    }
    sb.append(" onclick=\"" + onclick + "\">");
    closeItem(sb, locPrefix, imgSrc, label);
  }
  
  /**
   * <p>
   * addItemWithConfirm.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param isEnabled a boolean
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param href a {@link java.lang.String} object
   * @param confirmText a {@link java.lang.String} object
   * @param redirectUrl a {@link java.lang.String} object
   * @param bundleBaseUrl a {@link java.lang.String} object
   */
  public static void addItemWithConfirm(StringBuffer sb, String locPrefix, boolean isEnabled, String imgSrc, String label, final String href, final String confirmText, String redirectUrl, String bundleBaseUrl) {
    // if disabled, call simpler addItem
    if (!isEnabled) {
      addItem(sb, locPrefix, isEnabled, imgSrc, label, "");
      return;
    }

    openItem(sb, isEnabled);
    sb.append("<a href='").append(bundleBaseUrl).append("/").append(href).append("&redirect=").append(ServletUtil.encodeURL(redirectUrl)).append("' ")
        .append("class='modal confirm' data-daldator-text=\"").append(HttpUtil.encodeForHTMLAttribute(confirmText)).append("\">");

    closeItem(sb, locPrefix, imgSrc, label);
  }

  /**
   * <p>
   * addItemWithJSConfirm.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param isEnabled a boolean
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param jsArgument a {@link java.lang.String} object
   * @param confirmText a {@link java.lang.String} object
   */
  public static void addItemWithJSConfirm(StringBuffer sb, String locPrefix, boolean isEnabled, String imgSrc, String label, String jsArgument, String confirmText) {
    if (!isEnabled) {
      addItem(sb, locPrefix, isEnabled, imgSrc, label, "");
      return;
    }

    openItem(sb, isEnabled);
    sb.append("<a href=\"#\" onclick=\"confirmJSAction('").append(HttpUtil.encodeForJavaScript(confirmText)).append("', ").append(jsArgument).append("); return false;").append("\">");

    closeItem(sb, locPrefix, imgSrc, label);
  }

  /**
   * <p>
   * addItemWithPrompt.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param isEnabled a boolean
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param href a {@link java.lang.String} object
   * @param promptText a {@link java.lang.String} object
   * @param redirectUrl a {@link java.lang.String} object
   * @param confirmSuffix1 a {@link java.lang.String} object
   * @param confirmSuffix2 a {@link java.lang.String} object
   */
  public static void addItemWithPrompt(StringBuffer sb, String locPrefix, boolean isEnabled, String imgSrc, String label, String href, String promptText, String redirectUrl, String confirmSuffix1, String confirmSuffix2) {
    if (!isEnabled) {
      addItem(sb, locPrefix, isEnabled, imgSrc, label, "");
      return;
    }

    openItem(sb, isEnabled);
    sb.append("<a");
    sb.append(" href=\"").append(href).append("&amp;redirect=").append(ServletUtil.encodeURL(redirectUrl)).append("\"");
    sb.append(" onclick=\"").append("promptAction(").append("'").append(HttpUtil.encodeForJavaScript(promptText)).append("',").append("this.href,").append("'").append(confirmSuffix1).append("',").append("'").append(confirmSuffix2).append("'").append("); return false;\"");
    sb.append(">");

    closeItem(sb, locPrefix, imgSrc, label);
  }

  /**
   * <p>
   * addItemWithPrompt.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param isEnabled a boolean
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param jsArgument a {@link java.lang.String} object
   * @param promptText a {@link java.lang.String} object
   * @param promptDefault a {@link java.lang.String} object
   */
  public static void addItemWithPrompt(StringBuffer sb, String locPrefix, boolean isEnabled, String imgSrc, String label, String jsArgument, String promptText, String promptDefault) {
    if (!isEnabled) {
      addItem(sb, locPrefix, isEnabled, imgSrc, label, "");
      return;
    }

    openItem(sb, isEnabled);
    sb.append("<a href=\"#\" onclick=\"promptJSAction('").append(HttpUtil.encodeForJavaScript(promptText)).append("',").append(jsArgument).append(", '" + HttpUtil.encodeForJavaScript(promptDefault) + "'); return false;\">");

    closeItem(sb, locPrefix, imgSrc, label);
  }

  /**
   * <p>
   * startSubSection.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param imgSrc a {@link java.lang.String} object
   */
  public static void startSubSection(StringBuffer sb, String locPrefix, String label, String imgSrc) {
    startSubSection(sb, locPrefix, label, imgSrc, null);
  }

  /**
   * <p>
   * startSubSection.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param imgSrc a {@link java.lang.String} object
   * @param menuClass a {@link java.lang.String} object
   */
  public static void startSubSection(StringBuffer sb, String locPrefix, String label, String imgSrc, String menuClass) {
    sb.append("<li class='dropdown-submenu ").append(imgSrc != null ? "icon" : "").append("'>");
    sb.append("<a>");
    addIcon(sb, imgSrc);
    sb.append(JcmsUtil.glp(locPrefix, label) + "</a>");
    sb.append("<ul class='dropdown-menu ").append(Util.getString(menuClass, "")).append("'>");
  }

  /**
   * <p>
   * endSubSection.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   */
  public static void endSubSection(StringBuffer sb) {
    sb.append("</ul></li>");
  }

  /**
   * <p>
   * startInfoSection.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param imgSrc a {@link java.lang.String} object
   */
  public static void startInfoSection(StringBuffer sb, String locPrefix, String label, String imgSrc) {
    startSubSection(sb, locPrefix, label, imgSrc, "ctxInfo");
  }

  /**
   * <p>
   * endInfoSection.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   */
  public static void endInfoSection(StringBuffer sb) {
    endSubSection(sb);
  }

  /**
   * <p>
   * addInfo.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param value a {@link java.lang.String} object
   */
  public static void addInfo(StringBuffer sb, String locPrefix, String label, String value) {
    if (label == null || value == null) {
      return;
    }
    sb.append("<li class='info' title='" + JcmsUtil.glp(locPrefix, label) + " : " + HttpUtil.encodeForHTMLAttribute(Jsoup.parse(value).text()) + "'><a href='#'>")
      .append("<strong>").append(JcmsUtil.glp(locPrefix, label) + ": ").append("</strong>")
      .append(value)
      .append("</a></li>");
  }

  /**
   * <p>
   * addInfoText.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param value a {@link java.lang.String} object
   */
  public static void addInfoText(StringBuffer sb, String value) {
    if (value == null) {
      return;
    }
    sb.append("<li class='text'><a href='#'>")
      .append(value)
      .append("</a></li>");
  }

  /**
   * <p>
   * addInfo.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param value a {@link java.lang.String} object
   * @param href a {@link java.lang.String} object
   * @param confirmText a {@link java.lang.String} object
   * @param imgSrc a {@link java.lang.String} object
   * @param disabled a boolean
   */
  public static void addInfo(StringBuffer sb, String locPrefix, String label, String value, String href, String confirmText, String imgSrc, boolean disabled) {
    if (label == null) {
      return;
    }

    openItem(sb, !disabled);
    if (!disabled && Util.notEmpty(href)) {
      sb.append("<a ");
      if (Util.notEmpty(confirmText)) {
        sb.append(" class=\"modal confirm\"");
        sb.append(" data-daldator-text=\"").append(HttpUtil.encodeForHTMLAttribute(confirmText)).append("\"");
      }
      sb.append("href=\"").append(href).append("\">");
    } else {
      sb.append("<a>");
    }
    closeItem(sb, locPrefix, Util.getString(imgSrc, "s.gif"), label, value);
  }

  /**
   * <p>
   * addInfoImage.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param url a {@link java.lang.String} object
   */
  public static void addInfoImage(StringBuffer sb, String url) {
    if (url == null) {
      return;
    }
    sb.append("<li class='icon' style='overflow: visible; height:auto;'>")
      .append("<img class='thumbnail' src='" + url + "' />")
      .append("</li>");

  }

  /**
   * <p>
   * openItem.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param isEnabled a boolean
   */
  public static void openItem(StringBuffer sb, boolean isEnabled) {
    sb.append("<li class=\"icon " + (isEnabled ? "" : "disabled") + "\" >");
  }

  /**
   * <p>
   * openItem.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param isEnabled a boolean
   * @param listClass a {@link java.lang.String} object
   */
  public static void openItem(StringBuffer sb, boolean isEnabled, String listClass) {
    sb.append("<li class=\"icon " + (isEnabled ? "" : "disabled") + " " + listClass + "\" >");
  }

  /**
   * <p>
   * closeItem.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   */
  public static void closeItem(StringBuffer sb, String locPrefix, String imgSrc, String label) {
    addIcon(sb, imgSrc);
    sb.append(JcmsUtil.glp(locPrefix, label)).append("</a>").append("</li>");
  }

  /**
   * <p>
   * closeItem.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param locPrefix a {@link java.lang.String} object
   * @param imgSrc a {@link java.lang.String} object
   * @param label a {@link java.lang.String} object
   * @param infoText a {@link java.lang.String} object
   */
  public static void closeItem(StringBuffer sb, String locPrefix, String imgSrc, String label, String infoText) {
    addIcon(sb, Util.notEmpty(imgSrc) ? imgSrc : "");
    sb.append(JcmsUtil.glp(locPrefix, label) + (infoText != null ? ": " + infoText : "")).append("</a>").append("</li>");
  }

  /**
   * <p>
   * addIcon.
   * </p>
   *
   * @param sb a {@link java.lang.StringBuffer} object
   * @param imgSrc a {@link java.lang.String} object
   */
  public static void addIcon(StringBuffer sb, String imgSrc) {
    if (Util.isEmpty(imgSrc)) {
      return;
    }
    sb.append(IconManager.getInstance().getHtmlIcon(imgSrc)).append(" ");
  }

}
