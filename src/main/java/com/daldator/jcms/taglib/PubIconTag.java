/*
 * Writes a publication's icon markup into the page and renders no body. A channel property keyed
 * by the publication's class short name and the format attribute takes precedence. When that
 * property is absent, the icon manager's icon is used. When both are null, nothing is printed.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class PubIconTag extends TagSupport {

  public static final String REVISION = "$Revision: 119523 $";
  
  Publication publication;
  String      format = "small";

  public void setPub(Publication pub) {
    this.publication = pub;
  }

  public void setFormat(String f) {
    this.format = f;
  }  
  
  /**
   * A null publication ends the tag silently. For a publication whose class short name is Article
   * and the default format, the key looked up is tag.pubicon.Article.small.
   */
  public int doStartTag() throws JspException {
    try {
      if (publication == null) {
        return Tag.SKIP_BODY;
      }
      Channel channel = Channel.getChannel();
      JspWriter out = pageContext.getOut();
      
      // get property tag.pubicon.<pubType>.<format>
      String key = "tag.pubicon." + Util.getClassShortName(publication.getClass()) + "." + format;
      String img = channel.getProperty(key, null);
      
      if(img == null) {
        img = IconManager.getInstance().getPubIcon(publication);
      }
      
      if(img != null){
        out.print(img);
      }

    } catch (IOException e) {
      throw new JspException("PubIconTag: " + e.getMessage());
    }
    return Tag.SKIP_BODY;
  }

  public int doEndTag() {
    return Tag.EVAL_PAGE;
  }

}
