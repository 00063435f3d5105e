package com.daldator.jcms.taglib;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This tag display rating image, in a textual way.
 *
 */
public class RatingTag extends TagSupport {

  public static final String REVISION = "$Revision: 27753 $";

  Publication publication;
  int rating = 0;
  String format;

  boolean isRatingOk = false;

  /**
   * Define the publication for which the rating has to be displayed
   *
   * @param publication
   *          The publication (must implements Publication interface)
   */
  public void setPub(Publication publication) {
    this.publication = publication;
    if (publication == null) {
      isRatingOk = false;
      return;
    }
    rating = this.publication.getGlobalRating();
    isRatingOk = true;
  }

  /**
   * Define the value of the rating to display, as an alternative to
   * setPub(Publication)
   *
   * @param value
   *          The rating value
   */
  public void setRating(int value) {
    this.rating = value;
    isRatingOk = true;
  }

  /**
   * Set the format of the display. Text is preceded by the format. Example for
   * setFormat("small") and setRating(1) results : <tt>tag.rating.small.1</tt>
   */
  public void setFormat(String format) {
    this.format = format;
  }

  @Override
  public int doStartTag() throws JspException {
    try {
      if (!isRatingOk) {
        return SKIP_BODY;
      }
      String lang = (String) pageContext.getRequest().getAttribute("userLang");
      pageContext.getOut().print(JcmsUtil.glp(lang, "tag.rating." + (format != null ? format + "." : "") + rating));
      return SKIP_BODY;
    } catch (IOException e) {
      throw new JspException("RatingTag: " + e.getMessage());
    }
  }

  @Override
  public int doEndTag() {
    return EVAL_PAGE;
  }

}
