package com.daldator.jcms.taglib.card;

import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.jcms.uicomponent.DataAttribute;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * <code>CardTag</code> is a specific IncludeTag for a card.
 */
public class CardTag extends IncludeTag {

  public static final String REVISION = "$Revision: 130539 $";

  private static final long serialVersionUID = 1L;

  /**
   * The card resource prefix property
   */
  private static final String CARD_PREFIX_PROP = "card.";

  /**
   * The default resource card property
   */
  private static final String DEFAULT_RESOURCE = CARD_PREFIX_PROP + "default";

  private String css;

  private String link;
  
  private LinkOptions linkOptions = new LinkOptions().hrefLink(true);

  private DataAttribute dataAttribute;

  private String htmlTagWrapper;
  
  private String htmlAttributes;

  protected boolean customLinkProvided;
  
  /**
   * If no resource was set, the card falls back to "card.default". The resource must be set before
   * super.doStartTag() so the parent include uses it.
   */
  @Override
  public int doStartTag() throws JspException {
    if (getResource() == null) {
      // Use default resource
      setResource(DEFAULT_RESOURCE);
    }
    return super.doStartTag();
  }

  /**
   * Exposes the card attributes to the included resource under these fixed keys. The resource
   * reads them by name, so renaming a key breaks it. Unset fields are put as null.
   */
  @Override
  public void setContext(Map<String, Object> map, String uid) {
    super.setContext(map, uid);
    map.put("css", css);
    map.put("link", link);
    map.put("linkOptions", linkOptions);
    map.put("dataAttribute", dataAttribute);
    map.put("htmlTagWrapper", htmlTagWrapper);
    map.put("htmlAttributes", htmlAttributes);
  }

  /**
   * Resets every attribute to its declared default so a reused tag instance does not carry values
   * into the next card. linkOptions is rebuilt rather than reused.
   */
  @Override
  public void clean() {
    super.clean();
    css = null;
    customLinkProvided = false;
    link = null;
    linkOptions = new LinkOptions().hrefLink(true);
    dataAttribute = null;
    htmlTagWrapper = null;
    htmlAttributes = null;
  }

  /**
   * @return the css. The card css.
   */
  public String getCss() {
    return css;
  }

  /**
   * Setter for the card css 
   * 
   * @param css The card css
   */
  public void setCss(String css) {
    this.css = css;
  }

  /**
   * Setter for the card link
   * 
   * @param link The card link
   */
  public void setLink(String link) {
    this.link = link;
    // Set even when the given link is null, so it records that the attribute was used, not that it
    // has a value.
    customLinkProvided = true;
  }

  /**
   * Replaces the whole default instance, including its hrefLink(true). A null given here is passed
   * to the context as null.
   */
  public void setLinkOptions(LinkOptions linkOptions) {
    this.linkOptions = linkOptions;
  }
  
  /**
   * Data attribute object.
   * 
   * @param dataAttribute Object with the list of data (key/value)
   */
  public void setDataAttribute(DataAttribute dataAttribute) {
    this.dataAttribute = dataAttribute;
  }

  public DataAttribute getDataAttribute() {
    return dataAttribute;
  }

  /**
   * Extra html tag wrapper (like button, a, div).
   * 
   * @return The html additional tag wrapper surrounding the card
   */
  public String getHtmlTagWrapper() {
    return htmlTagWrapper;
  }

  /**
   * Setter for the html additional tag wrapper
   * 
   * @param htmlTagWrapper The html tag wrapper (button, a, div...)
   */
  public void setHtmlTagWrapper(String htmlTagWrapper) {
    this.htmlTagWrapper = htmlTagWrapper;
  }

  /**
   * Additional html attributes in the tag html element
   * 
   * @return The additional html attributes in the tag html element
   */
  public String getHtmlAttributes() {
    return htmlAttributes;
  }

  /**
   * Setter for the html attributes added to the tag html
   * 
   * @param htmlAttributes The html attibutes of the tag html
   */
  public void setHtmlAttributes(String htmlAttributes) {
    this.htmlAttributes = htmlAttributes;
  }
}
