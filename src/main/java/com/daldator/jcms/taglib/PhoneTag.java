package com.daldator.jcms.taglib;

import com.daldator.jcms.i18n.PhoneNumberUtil;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

/**
 * This tag allows to format a phone number (based on the given region) as an
 * HTML link.
 * <p>
 * The body of the tag, if any, is used as the content of the link.
 * </p>
 * 
 * <pre>
 * {@code <phone:display number="..." region="..." />}
 * {@code <phone:display number="...">link content</phone:display>}
 * </pre>
 *
 * @see com.daldator.jcms.i18n.PhoneNumberUtil
 * @small
 */
public class PhoneTag extends BodyTagSupport {

  public static final String REVISION  = "$Revision: 130466 $";
  private static final Logger logger = Logger.getLogger(PhoneTag.class);

  private String             number = null;
  private String             region = null;
  private String             css = null;
  private String             title = null;
  private String             bodyText = null;

  /**
   * Parsed or unformatted phone number string.
   */
  public void setNumber(String number) {
    this.number = number;
  }

  /**
   * Region used to recognize the format of an unformatted number.
   */
  public void setRegion(String region) {
    this.region = region;
  }

  /**
   * css class to apply to anchor link
   */
  public void setCss(String css) {
    this.css = css;
  }

  /**
   * title text added as 'title' attribute for anchor link
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Called from the finally block of doEndTag(), so a reused instance never keeps an earlier
   * number, region or body.
   */
  void clean() {
    this.number = null;
    this.region = null;
    this.css = null;
    this.title = null;
    this.bodyText = null;
  }

  @Override
  public int doAfterBody() throws JspException {
    try {
      BodyContent bc = getBodyContent();
      if (bc != null) {
        // With no body, bodyText stays null and the generator chooses the link content.
        this.bodyText = bc.getString();
      }
    } catch (Exception ex){
      logger.warn(ex.getMessage(), ex);
      throw new JspException("PhoneTag: " + ex.getMessage(), ex);  
     }
      
    // The body is evaluated only once.
    return SKIP_BODY;
  }
  
  @Override
  public int doEndTag() throws JspException {
    try {

      String html = new PhoneNumberUtil.PhoneHtmlGenerator(this.number)
          .withRegion(this.region)
          .withCss(this.css)
          .withLinkTitle(this.title)
          .withLinkContent(this.bodyText)
          .html();

      // A null result writes nothing.
      if (html != null) {
        JspWriter out = pageContext.getOut();
        out.print(html);
      }
      
    } catch(IOException e){
        throw new JspException("PhoneTag: "+e.getMessage());
    } finally {
        // call the "clean" method for good manners
        clean();
    }

    return EVAL_PAGE;
  }
  
}
