/*
 * Renders a card image through the cardimage include resource. setContext passes the source, alt
 * text, css, data attributes, thumbnail width and height, and the square-image and use-thumbnail
 * flags to the resource, which decides how to use them. doAfterBody returns SKIP_BODY without
 * calling IncludeTag's version, and clean restores every field to its initial value.
 */
package com.daldator.jcms.taglib.card;

import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.jcms.uicomponent.DataAttribute;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Tag Card Image
 * 
 * @see CardTag
 */
public class CardImageTag extends IncludeTag {
  
  public static final String REVISION = "$Revision: 128809 $";
	
  private static final long serialVersionUID = 1L;

  private static final String CARDIMAGE_PROP = "cardimage";
  
  public static final int THUMBNAIL_DEFAUT_WIDTH = 300;
  
  public static final int THUMBNAIL_DEFAUT_HEIGHT = 200;
  
  private String css;
  
  private String src;
  
  private String alt;
  
  /**
   * Without a caller value, the resource receives 300 by 200.
   */
  private int thumbnailWidth = THUMBNAIL_DEFAUT_WIDTH;

  private int thumbnailHeight = THUMBNAIL_DEFAUT_HEIGHT;
  
  private DataAttribute dataAttribute;
  
  private boolean squareImage = false;
  
  /**
   * Thumbnail use is on unless the caller turns it off, and square images are off by default.
   */
  private boolean useThumbnail = true;
  
  @Override
  public int doStartTag() throws JspException {  
    // Only an explicit resource replaces cardimage.
    if (getResource() == null) {      
      setResource(CARDIMAGE_PROP);      
    }
    return super.doStartTag();
  }
  
  @Override
  public int doAfterBody() throws JspException {
    return SKIP_BODY;
  }
  
  @Override
  public void setContext(Map<String, Object> context, String prefix) {
    super.setContext(context, prefix);
    context.put("css", css);
    context.put("src", src);
    context.put("alt", alt);
    // The ints and booleans are autoboxed into the Object map.
    context.put("thumbnailWidth", thumbnailWidth);
    context.put("thumbnailHeight", thumbnailHeight);
    context.put("dataAttribute", dataAttribute);
    context.put("squareImage", squareImage);
    context.put("useThumbnail", useThumbnail);
  }
  
  @Override
  public void clean() {
    super.clean();
    css = null;
    src = null;
    alt = null;
    // Sizes go back to 300 and 200, so a reused instance does not keep the last caller's values.
    thumbnailWidth = THUMBNAIL_DEFAUT_WIDTH;
    thumbnailHeight = THUMBNAIL_DEFAUT_HEIGHT;
    dataAttribute = null;
    squareImage = false;
    useThumbnail = true;
  }

  public void setSrc(String src) {
    this.src = src;
  }
  
  public void setAlt(String alt) {
    this.alt = alt;
  }

  public void setCss(String css) {
    this.css = css;
  }
  
  public void setDataAttribute(DataAttribute dataAttribute) {
    this.dataAttribute = dataAttribute;
  }
  
  public void setThumbnailWidth(int thumbnailWidth) {
    this.thumbnailWidth = thumbnailWidth;
  }
  
  public void setThumbnailHeight(int thumbnailHeight) {
    this.thumbnailHeight = thumbnailHeight;
  }
  
  public boolean isSquareImage() {
    return squareImage;
  }
  
  public void setSquareImage(boolean squareImage) {
    this.squareImage = squareImage;
  }
  
  public boolean isUseThumbnail() {
    return useThumbnail;
  }
  
  public void setUseThumbnail(boolean useThumbnail) {
    this.useThumbnail = useThumbnail;
  }
  
}
