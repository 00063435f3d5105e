/*
 * Includes the template for a collection of cards, picking the resource from the display mode when
 * none is set. doStartTag publishes the mode as the request attribute "cardsMode" and doAfterBody
 * removes it, so the attribute lasts for the tag body. setContext passes css and mode to the
 * template map, and clean restores the defaults for the next use.
 */
package com.daldator.jcms.taglib.card;

import com.daldator.jcms.Channel;
import com.daldator.jcms.taglib.IncludeTag;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * <code>CardsTag</code> is a specific IncludeTag for a collection of cards.
 */
public class CardsTag extends IncludeTag {

  public static final String REVISION = "$Revision: 118678 $";

  private static final long serialVersionUID = 1L;

  public static final String DEFAULT_CARD_COLLECTION_RESOURCE_PREFIX = "cards.";

  public static final String DEFAULT_CARD_COLLECTION_RESOURCE = DEFAULT_CARD_COLLECTION_RESOURCE_PREFIX
      + CardsDisplayMode.INLINE.toString();
  
  public static final CardsDisplayMode DEFAULT_DISPLAY_MODE = CardsDisplayMode.INLINE;

  private String css;

  private CardsDisplayMode mode = DEFAULT_DISPLAY_MODE;

  @Override
  public int doStartTag() throws JspException {
    
    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    if (request != null) {
      // The value is the lowercase mode name, or the INLINE constant itself when the mode is null.
      request.setAttribute(
          "cardsMode",
          this.getMode() == null ? DEFAULT_DISPLAY_MODE : this.getMode().toString());
    }

    if (getResource() == null) {
      if (mode == null) {
        setResource(DEFAULT_CARD_COLLECTION_RESOURCE);
      } else {
        // The resource name comes from the mode, so CAROUSEL gives "cards.carousel" because
        // toString lowercases.
        setResource(DEFAULT_CARD_COLLECTION_RESOURCE_PREFIX + mode.toString());
      }
    }
    return super.doStartTag();
  }

  @Override
  public int doAfterBody() throws JspException {
    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    if (request != null) {
      // Removes the attribute set in doStartTag so it does not outlive this tag's body.
      request.removeAttribute("cardsMode");
    }
    return super.doAfterBody();

  }

  @Override
  public void setContext(Map<String, Object> map, String uid) {
    super.setContext(map, uid);
    map.put("css", css);
    map.put("mode", mode);
  }

  @Override
  public void clean() {
    super.clean();
    css = null;
    mode = DEFAULT_DISPLAY_MODE;
  }

  public void setCss(String css) {
    this.css = css;
  }

  public void setMode(CardsDisplayMode mode) {
    this.mode = mode;
  }

  protected CardsDisplayMode getMode() {
    return mode;
  }

}
