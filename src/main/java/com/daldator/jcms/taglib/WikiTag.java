/*
 * JSP body tag that converts its body from wiki markup to HTML and writes the result to the
 * enclosing writer. Attribute setters fill a WikiRenderingHints object and the truncation fields.
 * doAfterBody applies a list-prefix substitution to non-JHTML bodies and adds inline-edition CSS
 * markers when the logged member may edit the data field. It then renders through WikiRenderer,
 * truncates, and either prints the HTML or wraps it for inline WYSIWYG edition. clean runs in a
 * finally block, so every evaluation starts from fresh hints.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.uicomponent.WebAssetsUtils;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.jcms.wiki.WikiRenderingHints;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.jcms.wysiwyg.WysiwygInlineEditionHandler;
import com.daldator.jcms.wysiwyg.WysiwygManager;
import com.daldator.jcms.wysiwyg.WysiwygUtils;
import com.daldator.util.HtmlUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

public class WikiTag extends BodyTagSupport {

  public static final String      REVISION           = "$Revision: 134000 $";

  /**
   * A String attribute provided at request scope that specifies the base url to be considered as the wiki-rendering base URL
   */
  public static final String      BASE_URL           = "com.daldator.jcms.taglib.WikiTag.BASE_URL";

  /**
   * An attribute read from the ajax request attributes that disables the inline edition when true
   */
  public static final String     DISABLED_INLINE    = "com.daldator.jcms.taglib.WikiTag.DISABLED_INLINE";

  private static final Logger     logger             = Logger.getLogger(WikiTag.class);

  /**
   * Compiler, pattern and substitution are static and shared by all instances. The pattern and
   * substitution stay null if compilation fails.
   */
  static Perl5Compiler            compiler           = new Perl5Compiler();
  static Pattern                  leadingListPattern;
  static Perl5Substitution        leadingListSubst;

  /**
   * Per-evaluation rendering options set by the attribute setters, read in doAfterBody and
   * replaced by a new instance in clean.
   */
  WikiRenderingHints              hints              = new WikiRenderingHints();
  /**
   * Zero or below disables truncation.
   */
  int truncateLength      = 0;
  String truncateSuffix   = null;

  static {
    try {
      // Group 1 is three whitespace characters, a * or a digit, and one more whitespace character.
      // Group 3 is the rest. The replacement keeps only groups 1 and 3, so whatever matched
      // outside them, such as the leading \s*, is dropped.
      leadingListPattern = compiler.compile("^\\s*(\\s\\s\\s(\\*|\\d)\\s)?(.*)\\s*$");
      leadingListSubst = new Perl5Substitution("$1$3");
    } catch (MalformedPatternException e) {
      logger
          .warn(
              "An exception occured while compiling leading list pattern",
              e);
    }
  }

  /*==================================================================*
   *  Setters                                                         *
   *==================================================================*/
  
  public void setCss(String css) {
    hints.setCss(css);
  }

  public void setSpan(boolean span) {
    hints.setSpan(span);
  }

  public void setBaseUrl(String baseUrl) {
    hints.setBaseUrl(baseUrl);
  }

  public void setData(Data pub) {
    hints.setData(pub);
  }

  public void setField(String field) {
    hints.setField(field);
  }

  public void setAttributeMap(Map<String, Object> map) {
    hints.setAttributeMap(map);
  }
  
  public void setTruncateLength(int truncateLength) {
    this.truncateLength = truncateLength;
  }
  
  public void setTruncateSuffix(String truncateSuffix) {
    this.truncateSuffix = truncateSuffix;
  }

  /*==================================================================*/

  protected void clean() {
    hints = new WikiRenderingHints();
    truncateLength = 0;
    truncateSuffix = null;
  }

  // Called by BodyTag after the body content is set
  public int doAfterBody() throws JspException {
    try {
      // Read the wiki markup block
      BodyContent body = getBodyContent();
      // Output goes to the writer that encloses the body buffer, so the raw markup itself is never
      // emitted.
      JspWriter out = body.getEnclosingWriter();

      // Filter-out leading list characters
      String text = body.getString();
      // JHTML bodies skip the list filter and, further down, also turn off the inline WYSIWYG CSS
      // markers.
      boolean jhtmlEnabled = JHTMLUtils.isJHTML(null, text);
      if (!jhtmlEnabled) {
        // Only the first match is replaced, because the count is 1.
        text = Util.substitute(
            new Perl5Matcher(),
            leadingListPattern,
            leadingListSubst,
            text,
            1);
      }

      // Compile context and request infos
      JcmsJspContext jcmsContext =
        (JcmsJspContext)pageContext.getRequest().getAttribute("jcmsContext");
      // A context missing from the request, or built for another page context, is replaced by one
      // bound to this page.
      if (jcmsContext == null || jcmsContext.getPageContext() != pageContext) {
        jcmsContext = new JcmsJspContext(pageContext);
      }

      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      String baseUrl = com.daldator.util.Util.getString(request.getAttribute(BASE_URL), null);
      // A non-empty BASE_URL request attribute overrides the baseUrl tag attribute. An empty or
      // absent one leaves it as set.
      if(com.daldator.util.Util.notEmpty(baseUrl)){
        hints.setBaseUrl(baseUrl);
      }
      
      // ---------- Inline WYSIWYG edition ----------

      // Activate the inlineEdition widget if we can edit
      boolean autoConvertWiki2Wysiwyg = WysiwygUtils.isAutoConvertWiki2Wysiwyg(request);
      // Editing markers need data, a field and a logged member. Otherwise the hints keep their CSS
      // unchanged.
      if (hints.getData() != null && hints.getField() != null && jcmsContext.isLogged()) {
        Member member = jcmsContext.getLoggedMember();
        // Publications are checked with canWorkOn, and other Data with canUpdateOther.
        boolean canEdit =
          hints.getData() instanceof Publication
          ? member.canWorkOn((Publication) hints.getData())
          : member.canUpdateOther(hints.getData());

        // Ensure no widget is active (WikiWidget, InlineWysiwygWidget)
        boolean noWiki = !com.daldator.util.Util.toBoolean(jcmsContext.getAjaxRequestAttribute("com.daldator.jcms.widget.WikiToolbar.DISABLED"), false);
        boolean noInlineEdit = !com.daldator.util.Util.toBoolean(jcmsContext.getAjaxRequestAttribute(DISABLED_INLINE), false);
        // The channel property wiki.inline-edit.enabled counts as true when unset.
        boolean isWysiwygEnabled = noWiki
            && noInlineEdit 
            && ! jhtmlEnabled
            && ! autoConvertWiki2Wysiwyg
            && Channel.getChannel().getBooleanProperty("wiki.inline-edit.enabled", true);

        // Activate if context is OK and not inWikiWidget
        if (canEdit && isWysiwygEnabled) {
          // Example: css "txt", id "c_5", field "intro" and an mdate of 1000 ms give "txt
          // wiki-edit ID_c_5 wiki-field-intro wiki-mdate-1000".
          String css = hints.getCss() + " wiki-edit ID_" + hints.getData().getId(); // NOSONAR 
          css += " wiki-field-" + hints.getField();  // NOSONAR
          css += " wiki-mdate-" + hints.getData().getMdate().getTime(); // NOSONAR 
          hints.setCss(css);
        }
      }

      // When WysiwygManager enables the lightbox, its assets are added for every browser except
      // IE11.
      if (WysiwygManager.getInstance().isLightboxEnabled() && !jcmsContext.getBrowser().isIE11()) {
        WebAssetsUtils.addWebAssets(jcmsContext, "daldator-lightbox"); // NOSONAR
      }

      // ---------- Wiki conversion & truncation ----------

      boolean    canEdit = WysiwygInlineEditionHandler.canEditField(hints.getData(), hints.getField(), jcmsContext.getLoggedMember());
      hints.setEditable(canEdit);
      String result = WikiRenderer.wiki2html(text, jcmsContext.getUserLocale(), hints);
      
      // only truncate if truncateLength is greater than zero
      if(truncateLength > 0) {
        // Truncation runs on the rendered HTML, not on the markup, and appends truncateSuffix.
        result = HtmlUtil.truncate(result, truncateLength, truncateSuffix);
      }

      // ---------- Force write ----------
      // Manage output rendering directly for "simple-text" JHTML
      if (canEdit && (jhtmlEnabled || autoConvertWiki2Wysiwyg)) {
        // With the edit right, JHTML or auto-converted content is wrapped by WysiwygTag for inline
        // edition instead of being printed directly.
        WysiwygTag.wrapWysiwygInlineEdition(out, jcmsContext, result, hints.getData(), hints.getField());
      } else {
        // Render result
        out.print(result);
      }

      // stop processing
      return SKIP_BODY;
    } catch (Exception e) {
      logger.warn("An exception occured while processing wiki content", e);
      // Any failure is logged with its stack trace, then rethrown as a JspException that carries
      // only the message.
      throw new JspException("WikiTag: " + e.getMessage());
    } finally {
      // Runs on success and on failure, so a reused tag instance keeps no hints or truncation
      // settings from this use.
      clean();
    }
  }

}
