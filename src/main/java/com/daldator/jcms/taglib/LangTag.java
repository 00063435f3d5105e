/*
 * Renders a language switcher in one of four modes chosen by the display attribute: a single flag
 * icon, a row of flag links, a button with a context menu, or a trigger for a client-side form
 * menu. doStartTag first captures request state in a LangTagMemento, then builds the HTML for the
 * chosen mode, prints it and resets every attribute through clean(). Each language link gets its
 * href from appendChangeUrl, which picks a descriptive data URL, a rebuilt edit-form URL or a
 * portal action URL. The static helpers build the same markup without a tag instance.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.DescriptiveURLs;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class LangTag extends TagSupport implements JcmsConstants {
  /**
   * Prefix of the property key ("lang." + code) whose value, in the current user language, becomes
   * the visible text next to a flag.
   */
  private static final String LANG_LABEL_PROP_PREFIX = "lang.";

  /** Request state needed to build the language change URLs */
  public static class LangTagMemento {
    /**
     * Resource path of the current request, reused when rebuilding the edit-form URL.
     */
    String  resourcePath = null;
    /**
     * True only for a POST to a type edit JSP; such a page cannot be reached again by a plain
     * action URL.
     */
    boolean isPostEditForm = false;

    /**
     * Set only in the front office when the "id" parameter resolves to a Data and the current URL
     * starts with that data's display URL in the user locale.
     */
    Data    descriptiveUrlData = null;
    String  descriptiveUrlSuffix = null;

    LangTagMemento(HttpServletRequest request) {
      boolean inFO = Util.toBoolean(request.getAttribute("inFO"), false);
      Data data = HttpUtil.getDataParameter(request, "id");

      if (inFO && data != null) {
        String requestUrl = ServletUtil.getUrl(request);
        String dataUrl = ServletUtil.getBaseUrl(request) + data.getDisplayUrl((Locale) request.getAttribute("userLocale"));
        if (requestUrl.startsWith(dataUrl)) {
          descriptiveUrlData   = data;
          descriptiveUrlSuffix = requestUrl.length() > dataUrl.length()? requestUrl.substring(dataUrl.length()): "";
        }
      }

      resourcePath   = ServletUtil.getResourcePath(request);
      // matches() must cover the whole path, so "types/Article/editArticle.jsp" qualifies while a
      // path with an extra folder level does not.
      isPostEditForm = "POST".equals(request.getMethod()) && resourcePath.matches("types/[^/]*/edit[^/]*\\.jsp");
    }
  }


  String lang;
  String css;
  String ctxMenuCss;
  String title;
  String display;
  boolean useLocalizedLanguageList = false;

  public static final String REVISION = "$Revision: 135570 $";
  public static final String ARROW_ICON = "combo-arrowdn";

  /**
   * Built at the start of each doStartTag and read by every appendChangeUrl call during that
   * rendering.
   */
  LangTagMemento memento = null;

  public void setLang(String lang) {
    // A code is accepted only if a "<code>.lang" property exists or it is listed in
    // "iso-639-codes"; otherwise lang keeps its current value, and in icon mode the user language
    // is shown instead.
    if (Channel.getChannel().getProperty(lang + ".lang", null) != null || Util.splitToList(Channel.getChannel().getProperty("iso-639-codes"), ", ").contains(lang)) {
      this.lang = lang;
    }
  }

  /**
   * Allow the addition of CSS classes to the displayed button
   */
  public void setCss(String css) {
    this.css = css;
  }

  /**
   * Allow the addition of CSS classes to the context menu
   */
  public void setCtxMenuCss(String ctxMenuCss) {
    this.ctxMenuCss = ctxMenuCss;
  }

  public void setTitle(String newTitle) {
    this.title = newTitle;
  }

  public void setDisplay(String display) {
    this.display = display;
  }

  public void setUseLocalizedLanguageList(boolean useLocalizedLanguageList) {
    this.useLocalizedLanguageList = useLocalizedLanguageList;
  }

  /**
   * Resets every attribute and the memento so values from one use of this instance do not leak
   * into the next.
   */
  void clean() {
    lang = null;
    title = null;
    display = null;
    useLocalizedLanguageList = false;
    css = null;
    ctxMenuCss = null;
    memento = null;
  }

  public int doStartTag() throws JspException {
    try {
      String txt = null;

      // Get context
      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      String userLang = (String) request.getAttribute("userLang");
      Channel channel = Channel.getChannel();
      List<String> langList = (useLocalizedLanguageList)?channel.getLocalizedLanguageList()
                                                     :channel.getLanguageListOrdered();
      // Must run before any mode renders links, because appendChangeUrl reads this memento.
      memento = new LangTagMemento(request);
      // An empty display gives the icon, "menu" and "form" pick their modes, and any other value
      // falls through to the plain list.
      if (Util.isEmpty(display)) {
        txt = getLangIcon(Util.notEmpty(lang)?lang:userLang);
      } else if (display.equals("menu")) {
        txt = getLangMenu(userLang, request, langList);
      } else if (display.equals("form")) {
        txt = getLangForm(userLang);
      } else {
        txt = getLangList(userLang, request, langList);
      }

      // Write
      pageContext.getOut().print(txt);
      clean();
    } catch (IOException ioe) {
      throw new JspException("LangTag: " + ioe.getMessage());
    }

    return SKIP_BODY;
  }

  public int doEndTag() {
    return EVAL_PAGE;
  }

  // ---------------------------------
  //
  // Lang List
  //
  // ---------------------------------

  private String getLangList(String userLang, HttpServletRequest request, List<String> langList) {
    StringBuffer buff = new StringBuffer();
    for (String l : langList) {
      // The current language is not a link; passing an empty title forces the label text and
      // leaves the tooltip empty.
      if (l.equals(userLang)) {
        appendFlag(buff, l, "", false);
        buff.append(" ");
      } else {
        buff.append("<a ");
        buff.append("lang=\"").append(l).append("\" xml:lang=\"").append(l).append("\" ");
        buff.append("href=\"");
        appendChangeUrl(buff, memento, request, l);
        buff.append("\">");
        // Other languages use the tag's own title attribute.
        appendFlag(buff, l);
        buff.append("</a> ");
      }
    }
    return buff.toString();
  }

  // ---------------------------------
  //
  // Lang Menu
  //
  // ---------------------------------

  private static final String CTXMENU_PRINTED = "LangTag.CTXMENU";

  /**
   * The button is always written, but the shared #ctxLangMenu list is emitted only once per
   * request, so several menu tags on one page use a single list.
   */
  private String getLangMenu(String userLang, HttpServletRequest request, List<String> langList) {
    StringBuffer buff = new StringBuffer();
    String css = Util.notEmpty(this.css)? " " + this.css: "";
    String changeLanguageLabel = JcmsUtil.glp(userLang,"ui.com.lbl.lang.change-language");
    buff.append("<button type=\"button\" class=\"btn-link ctxLangMenu ctx-caret ctxmenu" + css + "\">");
    appendFlag(buff, userLang, changeLanguageLabel, true);
    buff.append("<span class=\"sr-only\">" + changeLanguageLabel + "</span>");
    buff.append("</button>");

    if (request != null && !Util.toBoolean(request.getAttribute(CTXMENU_PRINTED), false)) {
      // Marks the request so later menu tags in the same request skip the list.
      request.setAttribute(CTXMENU_PRINTED, "true");
      // Generate context menu
      buff.append("<ul class=\"ctxMenu click" + (Util.notEmpty(ctxMenuCss)? " " + ctxMenuCss: "") + "\" id=\"ctxLangMenu\" style=\"display: none; width: 110px;\">");
      for (String l : langList) {
        // The active language is still a link but gets the "disabled" class.
        boolean isActive = userLang.equals(l);
        buff.append("<li class=\"icon").append(isActive ? " disabled" : "").append("\">");
        buff.append("<a lang=\"").append(l).append("\" xml:lang=\"").append(l).append("\" ");
        buff.append("href=\"");
        appendChangeUrl(buff, memento, request, l);
        buff.append("\">");
        appendFlag(buff, l);
        buff.append(" ");
        // Shows the "<code>.lang" property, or the bare code when it is absent.
        buff.append(Channel.getChannel().getProperty(l + ".lang", l));
        buff.append("</a>");
        buff.append("</li>");
      }
      buff.append("</ul>");
      return buff.toString();
    } else {
      return buff.toString();
    }
  }

  // --------------------------------------------------------------------------------
  //
  // Lang Form
  //
  // --------------------------------------------------------------------------------

  /** Returns the lang icon opening the language form menu */
  public static String getLangForm(String userLang) {
    // Only the trigger anchor; the list it opens comes from getLangFormMenu, and neither contains
    // a change URL.
    StringBuffer buff = new StringBuffer();
    buff.append("<a href='#' class='ctx-caret ctxLangForm'>");
    appendFlag(buff, userLang, null);
    buff.append("</a>");

    return buff.toString();
  }

  // Generates the list of available languages
  public static String getLangFormMenu() {
    // Uses the plain language list, independent of the ordering and localization attributes of a
    // tag instance.
    List<String> langList = Channel.getChannel().getLanguageList();
    StringBuffer buff = new StringBuffer();
    // Generate context menu
    buff.append("<ul class='ctxMenu click' id='ctxLangForm' style='display: none; width: 110px;'>");
    // Each entry links to "#" with the "lang-trigger" class instead of a change URL.
    for (String l : langList) {
      buff.append("<li class='icon").append("'>");
      buff.append("<a lang='").append(l).append("' xml:lang='").append(l).append("' ");
      buff.append("href='#' class='lang-trigger'>");
      appendFlag(buff, l, null);
      buff.append(" ");
      buff.append(Channel.getChannel().getProperty(l + ".lang", l));
      buff.append("</a>");
      buff.append("</li>");
    }
    buff.append("</ul>");
    return buff.toString();
  }


  // ---------------------------------
  //
  // Lang Icon
  //
  // ---------------------------------

  public static String getLangIcon(String lang) {
    // Flag for the given code with no text and no tooltip.
    StringBuffer buff = new StringBuffer();
    appendFlag(buff, lang, null);
    return buff.toString();
  }


  // ---------------------------------
  //
  // Utilities
  //
  // ---------------------------------

  private void appendFlag(StringBuffer buffer, String lang) {
    // Instance variant that applies the tag's title attribute to the flag.
    appendFlag(buffer, lang, this.title);
  }
  
  public static void appendFlag(StringBuffer buff, String currentLang, String title) {
    appendFlag(buff, currentLang, title, false);
  }
  
  /**
   * The tooltip defaults to the "<code>.lang" property or the code; a non-null title replaces it
   * and turns on text, as does withHtmlCaret. With "fr", a null title and no caret, the icon has
   * neither text nor tooltip.
   */
  public static void appendFlag(StringBuffer buff, String currentLang, String title, boolean withHtmlCaret) {
    String title_ = Channel.getChannel().getProperty(currentLang + ".lang", currentLang);
    boolean withText = withHtmlCaret;
    if (title != null) {
      title_ = title;
      withText = true;
    }
    String prop = "icon.iso-639-" + currentLang;
    // Falls back to "icon.iso-639-default" when no icon property exists for this code.
    String key = Channel.getChannel().getProperty(prop, null) != null ? prop : "icon.iso-639-default";
    buff.append("<span class=\"iso-639-visual\" data-daldator-lang=\"").append(currentLang).append("\">");
    // The visible label is looked up in the current user's language, not in the language the flag
    // stands for.
    buff.append(IconManager.getInstance().getHtmlIcon(key, withText ? JcmsUtil.glp(Channel.getChannel().getCurrentUserLang(), LANG_LABEL_PROP_PREFIX + currentLang) : "", withText ? title_ : "", null));
    buff.append("</span>");
  }

  /** Public API usable from another tags */
  public static String getChangeUrl(HttpServletRequest request, String selectedLang) {
    // Builds a fresh memento so callers outside this tag get the same URL rules.
    LangTagMemento memento = new LangTagMemento(request);
    StringBuffer   buffer  = new StringBuffer();
    appendChangeUrl(buffer, memento, request, selectedLang);
    return buffer.toString();
  }

  /** 
   * Generate a URL to view the request content in another language 
   */
  private static void appendChangeUrl(StringBuffer buffer, LangTagMemento memento, HttpServletRequest request, String selectedLang) {
    // Descriptive URL first, then the edit-form rebuild, otherwise a portal action URL.
    if (memento.descriptiveUrlData != null) {
      appendDescriptiveChangeUrl(buffer, request, memento.descriptiveUrlData, memento.descriptiveUrlSuffix, selectedLang);
      
      // Add the language as a parameter
      Member loggedMember = (Member)request.getAttribute("loggedMember");
      // Same as requiring a logged member or a disabled language part; the separator is "&amp;"
      // when the suffix already holds a "?", otherwise "?".
      if (loggedMember != null || loggedMember == null && !DescriptiveURLs.isLanguagePartEnabled()) {
        // "&amp;" is escaped because the URL is written inside an href attribute.
        buffer.append(  memento.descriptiveUrlSuffix != null 
                     && memento.descriptiveUrlSuffix.indexOf("?") != -1? "&amp;": "?")
              .append(PortalManager.getActionParam(null, "userLang")).append("=").append(selectedLang);
      }
    } else if (memento.isPostEditForm) {
      // Change url on FO edit form
      appendSimpleChangeUrl(buffer, request, memento.resourcePath, selectedLang);
    } else {
      // Simple change url
      buffer.append(PortalManager.sendAction(request, null, "userLang", selectedLang));
    }
  }
  
  /** Generate a descriptive URL to view the request content in another language*/
  private static void appendDescriptiveChangeUrl(StringBuffer buffer, HttpServletRequest request, Data data, String urlSuffix, String selectedLang) {
    // Use DescriptiveURLs
    buffer.append(data.getDisplayUrl(I18nUtil.getLocale(selectedLang)));
    // The suffix keeps the original query and path tail on the translated URL.
    if (urlSuffix != null) {
      buffer.append(urlSuffix);
    }
  }

  /** 
   * Generate a URL on the resource path to view the request content in another language.
   */
  private static void appendSimpleChangeUrl(StringBuffer buffer, HttpServletRequest request, String resourcePath, String selectedLang) {
    // Each optional parameter is followed by "&amp;", and the URL always ends with the userLang
    // parameter, e.g. "types/X/editX.jsp?id=…&amp;<param>=fr".
    buffer.append(resourcePath).append("?");
    // Only parameters read back through HttpUtil are carried over, each followed by its separator.
    String id = HttpUtil.getDataIdParameter(request, "id"); 
    if (Util.notEmpty(id)) {
      buffer.append("id=").append(id).append("&amp;");
    }
    // Added only when HttpUtil returns a non-empty redirect, and URL-encoded before it goes into
    // the query.
    String redirect = HttpUtil.getValidHttpUrl(request, "redirect");
    if (Util.notEmpty(redirect)) {
      buffer.append("redirect=").append(ServletUtil.encodeURL(redirect)).append("&amp;");
    }

    buffer.append(PortalManager.getActionParam(null, "userLang")).append("=").append(selectedLang);
  }
} // LangTag
