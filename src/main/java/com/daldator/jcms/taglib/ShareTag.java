/*
 * Wraps its body in a share link for a data item. doStartTag writes optional prefix and the link
 * start, doAfterBody copies the buffered body out, and doEndTag writes the link end and optional
 * suffix. Output happens only when the share manager allows the logged member to share the data
 * and the page is not a print view.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Data;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.share.ShareManager;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.log4j.Logger;

public class ShareTag extends BodyTagSupport {

  private static final Logger logger          = Logger.getLogger(ShareTag.class);

  private Data                data;
  private String              css             = "";
  private String              suffix          = "";
  private String              prefix          = "";
  private String              title           = "";
  /**
   * Decided in doStartTag and read in doEndTag to choose whether the closing link is written.
   * clean leaves it alone, but each doStartTag assigns it afresh.
   */
  private boolean             canBeShared     = false;
  /**
   * Fetched once per handler and used for printing; the permission check calls getInstance
   * directly.
   */
  private ShareManager        shareMgr        = ShareManager.getInstance();

  private void clean() {
    this.data = null;
    this.css = "";
    this.suffix = "";
    this.prefix = "";
    this.title = "";
  }

  @Override
  public int doStartTag() throws JspException {
    JcmsJspContext jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
    if (jcmsContext.getPageContext() != this.pageContext) {
      jcmsContext = new JcmsJspContext(this.pageContext);
    }

    this.canBeShared = ShareManager.getInstance().canBeShared(data, jcmsContext.getLoggedMember());
    if (!canBeShared) {
      clean();
      return Tag.SKIP_BODY;
    }

    if (jcmsContext.isPrintView()) {
      // Cleared so that doEndTag writes no closing link in print view.
      this.canBeShared = false;
      clean();
      return Tag.SKIP_BODY;
    }

    try {
      // Obtain handle to output writer
      JspWriter out = pageContext.getOut();
      StringBuilder sb = new StringBuilder();
      if (Util.notEmpty(prefix)) {
        sb.append(prefix);
      }
      shareMgr.printShareLinkStart(sb, data, css, jcmsContext.getUserLang(), title);
      out.append(sb.toString());
    } catch (IOException ioe) {
      // Write failures become a portlet error message in the page instead of an exception, and the
      // body is still evaluated.
      printErrorMessage("ShareTag : ", ioe, this.pageContext);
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

      String body = bc.getString();
      // The body is copied to the enclosing writer, between the link markup; an empty body prints
      // nothing.
      JspWriter out = bc.getEnclosingWriter();
      if (Util.notEmpty(body)) {
        out.print(body);
      }
      return Tag.EVAL_BODY_INCLUDE;
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
      throw new JspException("ShareTag: " + e.getMessage(), e);
    }
  }

  @Override
  public int doEndTag() throws JspException {
    if (!canBeShared) {
      clean();
      return Tag.EVAL_PAGE;
    }

    try {
      JspWriter out = pageContext.getOut();
      StringBuilder sb = new StringBuilder();
      // The closing link comes before the suffix, mirroring the prefix-then-link order of
      // doStartTag.
      shareMgr.printShareLinkEnd(sb);
      if (Util.notEmpty(suffix)) {
        sb.append(suffix);
      }
      out.append(sb.toString());
    } catch (IOException ioe) {
      printErrorMessage("ShareTag : ", ioe, this.pageContext);
    }
    // Attributes are reset after output so that a reused handler starts from defaults.
    clean();
    return super.doEndTag();
  }

  /**
   * A failure while printing the error is logged and not rethrown.
   */
  public static void printErrorMessage(final String msg, final Exception e, final PageContext context) {
    try {
      PortalManager.printPortletException(context.getOut(), e, msg, logger);
    } catch (IOException ioe) {
      logger.warn("ShareTag: an exception occured: ", ioe);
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
