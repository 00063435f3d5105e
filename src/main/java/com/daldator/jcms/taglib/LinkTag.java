package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.log4j.Logger;

/**
 * Wraps a data's display link around the tag body, or around the data name when the body is empty.
 * Unreadable data is replaced by a restricted-access span.
 */
public class LinkTag extends UrlTag {

  public static final String REVISION = "$Revision: 130226 $";

  private static final Logger logger = Logger.getLogger(LinkTag.class);
  
  private String title = null;
  private String css = null;
  private String htmlAttributes = null;
  private DataAttribute dataAttribute = null;
  private boolean bodyPrinted = false;
  String accessibilityInfo= "none";

  public LinkTag() {
    // The channel can be null here. accessibilityInfo then stays "none".
    Channel channel = Channel.getChannel();
    if (channel == null) {
      return;
    }
    // When file information is enabled, the default is "content".
    this.accessibilityInfo = channel.getBooleanProperty("accessibility.feature.fileinformation.enabled", false) ? "content" : "none";
  }


  public void setTitle(String s) {
    title = s;
  }

  public void setCss(String s) {
    this.css = s;
  }

  public void setHtmlAttributes(String s) {
    this.htmlAttributes = s;
  }

  public void setAccessibilityInfo(String accessibilityInfoParam) {
    this.accessibilityInfo = accessibilityInfoParam;
  }
  
  public void setDataAttribute(DataAttribute dataAttribute) {
    this.dataAttribute = dataAttribute;
  }
  
  @Override // UrlTag
  void clean() {
    super.clean();
    title             = null;
    css               = null;
    htmlAttributes    = null;
    dataAttribute     = null;
    bodyPrinted       = false;
  }

  public void printLinkStart(HttpServletRequest request, Writer out, Locale l) throws Exception {

    // Member links are not emitted for anonymous visitors. printLinkEnd applies the same test so
    // that start and end stay paired.
    if (data instanceof Member && Channel.getChannel().getCurrentLoggedMember() == null) {
      return;
    }

    StringBuilder buff = new StringBuilder();

    data.printDisplayLinkStart(buff,
                               l,
                               getBaseURL(request),
                               params,
                               anchor,
                               title,
                               accessibilityInfo,
                               css,
                               htmlAttributes,
                               dataAttribute,
                               request,
                               update,
                               paramNames,
                               paramValues,
                               paramRemove);
    
    out.append(buff.toString());

    return;
  }

  public void printDataName(Writer out, Locale l) throws Exception {

    StringBuilder buff = new StringBuilder();

    data.printDataName(buff, l, accessibilityInfo);

    out.append(buff.toString());

    return;
  }
  
  public void printLinkEnd(JspWriter out) throws Exception {
    
    if (data instanceof Member && Channel.getChannel().getCurrentLoggedMember() == null) {
      return;
    }
    
    StringBuilder buff = new StringBuilder();
    
    data.printDisplayLinkEnd(buff);
    
    out.append(buff.toString());

    return;
  }

  @Override // UrlTag
  public int doStartTag() throws JspException {
    if (data == null) {
      return EVAL_BODY_BUFFERED;
    }

    try {
      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      JspWriter out = pageContext.getOut();

      Member loggedMember = (Member) request.getAttribute("loggedMember");
      Locale l = (Locale) request.getAttribute("userLocale");

      // Prints a restricted-access span instead of the link. The message depends on whether the
      // data is a Member.
      if (!data.canBeReadBy(loggedMember)) {
        if (data instanceof Member) {
          out.print("<span class=\"restricted-access\" title=\""+JcmsUtil.glp(I18nUtil.getLanguageKey(l),"msg.auth-required2")+"\">"+JcmsUtil.glp(I18nUtil.getLanguageKey(l),"ui.com.lbl.restricted-mbr")+"</span>");
        } else {
          out.print("<span class=\"restricted-access\" title=\""+JcmsUtil.glp(I18nUtil.getLanguageKey(l),"msg.auth-required2")+"\">"+JcmsUtil.glp(I18nUtil.getLanguageKey(l),"wysiwyg.restricted-access.link")+"</span>");
        }
        // Clearing data makes doEndTag skip the name and the link end, and SKIP_BODY drops the
        // body.
        data = null;
        return SKIP_BODY;
      }

      printLinkStart(request, out, l);
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
      throw new JspException("UrlTag: " + e.getMessage(), e);
    }

    // Buffered, so doAfterBody can choose between the body text and the data name.
    return EVAL_BODY_BUFFERED;
  }

  @Override // UrlTag
  public int doAfterBody() throws JspException {
    try {
      Locale l = (Locale) pageContext.getRequest().getAttribute("userLocale");
      // Get the body content
      BodyContent body = getBodyContent();

      if (body == null) {
        return SKIP_BODY;
      }

      String txt = body.getString();
      JspWriter out = body.getEnclosingWriter();
 
      // An empty body falls back to the data name as link text.
      if (Util.notEmpty(txt)) {
        out.print(txt);
      } else {
        printDataName(out, l);
      }
      // Stops doEndTag from printing the name a second time. Returning SKIP_BODY means the body is
      // evaluated only once.
      bodyPrinted = true;
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
      throw new JspException("UrlTag: " + e.getMessage(), e);
    }
    
    return SKIP_BODY;
  }

  @Override // UrlTag
  public int doEndTag() throws JspException {
    try {
      if (data == null) {
        return EVAL_PAGE; 
      }
      JspWriter out = pageContext.getOut();
      Locale l = (Locale)pageContext.getRequest().getAttribute("userLocale");
      
      // Covers the case where no body was evaluated, such as an empty tag.
      if (!bodyPrinted) {
        printDataName(out, l);
        bodyPrinted = true;      
      }
      printLinkEnd(out);
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
      throw new JspException("UrlTag: " + e.getMessage(), e);
    }

    clean();

    return EVAL_PAGE;
  }

}
