/*
 * Wraps its body in a recommendation link for a data item when the logged member may recommend it.
 * doStartTag writes optional prefix markup and the link start, doAfterBody copies the buffered
 * body out, and doEndTag writes the link end plus optional suffix. When recommendation is not
 * allowed or the page is a print view, the body is skipped and nothing is written. Every exit path
 * calls clean, so the handler's attributes return to their defaults before reuse.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Data;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.recommendation.RecommendationManager;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.log4j.Logger;

public class RecommendationTag extends BodyTagSupport {

  private static final Logger   logger      = Logger.getLogger(RecommendationTag.class);

  public static final String REVISION = "$Revision: 79974 $";
  
  protected Data      data          = null;
  protected String    css           = "";
  protected String    suffix        = "";
  protected String    prefix        = "";
  protected String    title         = "";

  /**
   * Carries the permission decision from doStartTag to doEndTag, which writes the closing link
   * only when it is true; clean resets it to false.
   */
  private boolean     canBeRecommended = false;

  protected void clean() {
    this.data = null;
    this.css = "";
    this.prefix = "";
    this.suffix = "";
    this.canBeRecommended = false;
    this.title = "";
  }

  @Override
  public int doStartTag() throws JspException {
    // The request's shared context is used only when it belongs to this page context; otherwise a
    // fresh context is built around this page context.
    JcmsJspContext jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
    if (jcmsContext.getPageContext() != this.pageContext) {
      jcmsContext = new JcmsJspContext(this.pageContext);
    }

    this.canBeRecommended = RecommendationManager.getInstance().canBeRecommendedBy(data, jcmsContext.getLoggedMember());
    if (!canBeRecommended) {
      clean();
      return Tag.SKIP_BODY;
    }

    // The print-view check follows the permission check; both skip the body and print nothing.
    if (jcmsContext.isPrintView()) {
      clean();
      return Tag.SKIP_BODY;
    }

    try {
      JspWriter out = pageContext.getOut();
      StringBuilder sb = new StringBuilder();
      if (Util.notEmpty(prefix)) {
        sb.append(prefix);
      }
      RecommendationManager.getInstance().printRecommendationLinkStart(sb, data, css, jcmsContext.getUserLang(), title);
      out.append(sb.toString());
    } catch (IOException anIOException) {
      // I/O failures are rendered into the page as a portlet error message rather than thrown, so
      // the tag still returns EVAL_BODY_BUFFERED.
      printErrorMessage("RecommendationTag : ", anIOException, this.pageContext);
    }
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doAfterBody() throws JspException {
    try {
      BodyContent bc = getBodyContent();
      if (bc == null) {
        return Tag.SKIP_BODY;
      }
      String body = getBodyContent().getString();

      // The buffered body goes to the enclosing writer, placing it between the link start and end
      // written by the other two methods; an empty body prints nothing.
      JspWriter out = bc.getEnclosingWriter();
      if (Util.notEmpty(body)) {
        out.print(body);
      }
      return Tag.EVAL_BODY_INCLUDE;
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
      throw new JspException("RecommendationTag: " + e.getMessage(), e);
    }
  }

  @Override
  public int doEndTag() throws JspException {
    if (!canBeRecommended) {
      clean();
      return Tag.EVAL_PAGE;
    } else {
      JcmsJspContext jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
      if (jcmsContext.getPageContext() != this.pageContext) {
        new JcmsJspContext(this.pageContext);
      }
    }
    try {
      JspWriter out = pageContext.getOut();
      StringBuilder sb = new StringBuilder();
      RecommendationManager.getInstance().printAddRecommendationLinkEnd(sb);
      if (Util.notEmpty(suffix)) {
        sb.append(suffix);
      }
      out.append(sb.toString());
    } catch (IOException anIOException) {
      printErrorMessage("RecommendationTag : ", anIOException, this.pageContext);
    }
    clean();
    return super.doEndTag();
  }

  /**
   * Errors are printed to the page's writer; if that write fails too, the second failure is only
   * logged.
   */
  public static void printErrorMessage(final String msg, final Exception e, final PageContext context) {
    try {
      PortalManager.printPortletException(context.getOut(), e, msg, logger);
    } catch (IOException anIOException) {
      logger.warn("printErrorMessage: an exception occured: ", anIOException);
    }
  }

  public String getCss() {
    return css;
  }

  public void setCss(String css) {
    this.css = css;
  }

  public Data getData() {
    return this.data;
  }

  public void setData(Data data) {
    this.data = data;
  }

  public String getSuffix() {
    return suffix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

}
