/*
 * JSP tag that renders a voting widget for a publication by wrapping an included template JSP in a
 * div. doStartTag checks that voting is enabled and that the publication is set, of a votable type
 * and votable itself. It then exposes the publication to the template as the request attribute
 * "jcms.vote.pub", picks the template from a channel property or a VoteManager default according
 * to usage, and writes the div around the include. The body is never evaluated, and clean and
 * doEndTag both remove the request attribute.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.vote.VoteConstants;
import com.daldator.jcms.vote.VoteManager;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

public class VoteTag extends BodyTagSupport implements VoteConstants {
  
  private static final Logger        logger          = Logger.getLogger(VoteTag.class);

  public static final String         REVISION        = "$Revision: 102341 $";

  /**
   * Channel singleton fetched once when the class loads and shared by all tag instances.
   */
  private static final Channel       channel         = Channel.getChannel();

  /** JSP Tag attributes **/
  protected Publication              pub             = null;
  protected String                   css             = "";
  protected String                   templateProperty  = null;
  protected boolean                  ajaxRefreshDiv = true;
  /**
   * Selects the rendering mode. Any value other than 0 or 1 writes nothing, but clean still runs.
   */
  protected int                      usage           = 0;

  /**
   * Resets the attributes to their defaults, except usage, and drops the request attribute so
   * later tags or includes don't see this publication.
   */
  protected void clean() {
    this.pub = null;
    this.templateProperty = null;
    this.css = "";
    this.ajaxRefreshDiv = true;
    pageContext.getRequest().removeAttribute("jcms.vote.pub");
  }

  public int doStartTag() throws JspException {
    if (!VoteManager.getInstance().isVoteEnabled()) {
      return SKIP_BODY;
    }
    if (pub == null) {
      return SKIP_BODY;
    }
    if (VoteManager.getInstance().isUnvotableType(pub.getClass())) {
      return SKIP_BODY;
    }
    if (!pub.isVotable()) {
      return SKIP_BODY;
    }
    JcmsJspContext jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
    if (jcmsContext.getPageContext() != pageContext) {
      jcmsContext = new JcmsJspContext(pageContext);
    }
    
    String templateJspPath = "";
    try {
      // templateProperty names a channel property, not a path. When it is empty or the property is
      // unset, propTemplate is null and the mode's default template is used. Example:
      // templateProperty "vote.tpl" set to "a/b.jsp" gives the include "/a/b.jsp".
      String propTemplate = Util.notEmpty(this.templateProperty) ? channel.getProperty(templateProperty) : null;
      if (usage == 0) {
        // Rate
        templateJspPath = propTemplate != null ? propTemplate : VoteManager.getInstance().getDefaultVoteTemplateJsp();

        pageContext.getRequest().setAttribute("jcms.vote.pub", pub);
        // Example: with ajaxRefreshDiv true and css "big", the class is "ajax-refresh-div vote-tag
        // big". With ajaxRefreshDiv false, the class value starts with a space.
        pageContext.getOut().print("<div class=\"" 
                        + (this.ajaxRefreshDiv ? "ajax-refresh-div" : "") 
            + " vote-tag "
            + (this.css != null ? " " + this.css : "") + "\">");
        // templateJspPath is the value of the template property, or the default path. The leading
        // slash makes it context-relative.
        pageContext.include("/" + templateJspPath.trim());
        pageContext.getOut().print("</div>");
      } else if (usage == 1) {
        // Vote list
        pageContext.getRequest().setAttribute("jcms.vote.pub", pub);
        pageContext.getOut().print("<div class=\""
                        + (this.ajaxRefreshDiv ? "ajax-refresh-div" : "") 
                        + " vote-tag vote-list"
                        + (this.css != null ? " " + this.css : "") + "\">");
        templateJspPath = propTemplate != null ? propTemplate : VoteManager.getInstance().getDefaultVoteListTemplateJsp();
        pageContext.include("/" + templateJspPath.trim());
        pageContext.getOut().print("</div>");
      }
    } catch (ServletException e) {
      // A failing include or write is reported into the page output instead of propagating, and
      // clean still runs below.
      printErrorMessage(templateJspPath, e, pageContext);
    } catch (IOException e) {
      printErrorMessage(templateJspPath, e, pageContext);
    }
    // Cleaning
    clean();
    return SKIP_BODY;
  }
  
  /**
   * Writes the exception into the page through PortalManager, naming the JSP. An IOException while
   * writing is only logged.
   */
  public static void printErrorMessage(String jspFile, Exception e, PageContext pageContext) {
    try {
      PortalManager.printPortletException(pageContext.getOut(), e, jspFile, logger);
    } catch (IOException e1) {
      logger.warn("printErrorMessage: an exception occured: ", e1);
    }
  }

  public int doEndTag() {
    // Removes the attribute again so nothing is left after the tag, including when doStartTag
    // returned early without calling clean.
    pageContext.getRequest().removeAttribute("jcms.vote.pub");
    return EVAL_PAGE;
  }

  public Publication getPub() {
    return pub;
  }

  public void setPub(Publication pub) {
    this.pub = pub;
  }

  public String getCss() {
    return css;
  }

  public void setCss(String css) {
    this.css = css;
  }
  
  public String getTemplateProperty() {
    return templateProperty;
  }
  
  public void setTemplateProperty(String templateProperty) {
    this.templateProperty = templateProperty;
  }
  
  public int getUsage() {
    return usage;
  }
  
  /**
   * 0: Rate<br/>
   * 1: Vote list<br/>
   * 
   * @param usage
   */
  public void setUsage(int usage) {
    this.usage = usage;
  }
  
  public void setAjaxRefreshDiv(boolean ajaxRefreshDiv) {
    this.ajaxRefreshDiv = ajaxRefreshDiv;
  }
  
}
