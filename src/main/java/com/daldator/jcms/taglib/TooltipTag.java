package com.daldator.jcms.taglib;

import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

/**
 * Tag lib container to demand the display of a tooltip on an icon.
 * <p/>
 * The body may contain some html code which is to be displayed in a tooltip.</br>
 * The body has higher precedence over the <i>property</i> and <i>longdesc</i> attributes.</br>
 * The <i>property</i> attribute has higher precedence over the <i>longdesc</i> attribute.</br>
 * By default, the icon used by a tooltip is the one given by {@link ResourceHelper#getTooltipIcon()}. It can be
 * modified through the <i>icon</i> attribute.</br>
 * 
 * <ul>
 * <li><strong>property</strong>: The long desc property used to insert property, eg:
 * <code>portlet.rss.property.help</code>.</li>
 * <li><strong>params</strong>: parameters used inside the property.</li>
 * <li><strong>longdesc</strong>: The long desc url which is to be called for the pop.</li>
 * <li><strong>icon</strong>: The icon used as image base to make tooltips</li>
 * <li><strong>sprite</strong>: The sprite class name of an icon from the sprite set; when set, the icon is rendered
 * through the sprite set instead of the <strong>icon</strong> attribute.
 * </ul>
 * <p/>
 * Application developer with a knowledge in Java programming can also use the provided static methods to build the
 * tooltip String.
 * 
 * @see Tooltip
 */
public class TooltipTag extends BodyTagSupport implements JcmsConstants {

  public static final String REVISION = "$Revision: 119523 $";

  // ~ Tooltip URI
  public static final String TOOLTIP_URI = "jcore/tooltip/tooltip.jsp";

  /**
   * Base CSS class of every tooltip icon. setSprite and setTooltipClass append to this value
   * rather than to the current class.
   */
  public static final String TOOLTIP_CLASS = "ctxTooltipMenu";

  public static final String TOOLTIP_CLASS_INLINE = "ctxTooltip";

  private static final Logger logger = Logger.getLogger(EditTag.class);

  /**
   * It can be interesting to have the body of tag directly. In this case, the tooltip takes the value of the body.
   * Default: <code>null</code>.
   */
  protected String bodyText = null;

  /**
   * Property.
   */
  protected String property = null;

  /**
   * Params.
   */
  protected String[] glpParams = null;

  /**
   * Longdesc.
   */
  protected String longdesc = null;

  /**
   * Icon.
   */
  protected String icon = null;
  /**
   * Sprite class name. When it is non-empty it replaces the icon at render time.
   */
  protected String sprite = null;

  /**
   * Checks if the body content of the <i>tooltip</i> tag contains some text. If it does, this text is used as the
   * tooltip body.
   * 
   * @throws JspException if an error occurred
   * @return {@link BodyTagSupport#SKIP_BODY}
   */
  public int doAfterBody() throws JspException {
    // Runs once after the body has been evaluated. SKIP_BODY means the body is never evaluated a
    // second time.
    try {
      BodyContent bodyContent = getBodyContent();
      if (bodyContent != null) {
        // Keeps the raw body text. doEndTag gives it precedence over property and longdesc.
        bodyText = bodyContent.getString();
      }
      return SKIP_BODY;
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
      throw new JspException("EditTag: " + e.getMessage(), e);
    }
  }

  @Override
  public int doEndTag() throws JspException {
    // Tooltip content comes from exactly one source, in this order of precedence: body, then
    // property, then longdesc.
    try {
      // Create the Tooltip instance
      Tooltip tooltip = new Tooltip();
      tooltip.setIcon(icon);
      // The sprite is applied after the icon so that a non-empty sprite overrides the icon
      // attribute. An empty sprite leaves the icon untouched.
      tooltip.setSprite(sprite);
      if (Util.notEmpty(bodyText)) {
        tooltip.setInlineBody(bodyText);
      } else if (Util.notEmpty(property)) {
        tooltip.setProperty(property, glpParams);
      } else {
        tooltip.setLongdesc(longdesc);
      }
      String html = tooltip.getTooltip();

      // When no tooltip is find: no html code
      if (html == null) {
        // A null result writes nothing. The finally block still resets the fields.
        return EVAL_PAGE;
      }

      // If there is something: display it !
      pageContext.getOut().print(html);
    } catch (IOException e) {
      // Only write failures abort the page.
      throw new JspException("TooltipTag: " + e.getMessage());
    } catch (RuntimeException e) {
      // Runtime errors are logged and swallowed, so the rest of the page still renders without the
      // tooltip.
      logger.warn("An exception occured: " + e.getMessage(), e);
    } finally {
      // Clean this tag
      clean();
    }
    return EVAL_PAGE;
  }

  /**
   * Clean data and free memory.
   */
  protected void clean() {
    // The container may reuse a pooled handler, and it only calls setters for attributes that are
    // present. Every field is reset so that no value carries over to the next use.
    bodyText = null;
    property = null;
    longdesc = null;
    glpParams = null;
    icon = null;
    sprite = null;
  }

  /**
   * Gets the full URI of a property of type LongDesc depending on the property and paramaters given.
   * 
   * @param glp The property name.
   * @param params The parameters of the property
   * @param asAttribute Set it to true to get the string with the given <tt>longdesc</tt> argument prepended by the
   *          string <tt> longdesc=</tt>, or set to false to get only the longdesc.
   * @return The full long desc URI to be used as the <i>longdesc</i> of an icon, which unique purpose is to display a
   *         tooltip.
   */
  public static String getLongdescProperty(String glp, String[] params, boolean asAttribute) {
    // An empty property name yields "", never a URL.
    if (Util.isEmpty(glp)) {
      return "";
    }

    // Example: glp "a.b" with params {"1", "2"} gives
    // "jcore/tooltip/tooltip.jsp?glp=a.b&amp;params=1&amp;params=2". The separator is "&amp;"
    // because the URL is written inside an HTML attribute.
    String url = TOOLTIP_URI + "?glp=" + glp;
    if (Util.notEmpty(params)) {
      for (int i = 0; i < params.length; i++) {
        url += "&amp;params=" + ServletUtil.encodeURL(params[i]);
      }
    }
    // With asAttribute the result is longdesc='<url>', wrapped in single quotes.
    return asAttribute ? "longdesc='" + url + "'" : url;
  }

  /**
   * Gets a simple <i>tooltip-ised</i> icon that will display the given property when hovering the icon.
   * 
   * @param property The property name.
   * @param params The parameters of the property
   * @return The html tooltip string
   */
  public static String getTooltipForProperty(String property, String[] params) {
    return getTooltipForProperty(property, params, null, null);
  }

  /**
   * Same as {@link #getTooltipForProperty(String, String[])} but you can choose the tooltip icon and class.
   * 
   * @param property The property name
   * @param params The parameters of the property
   * @param icon The tooltip icon
   * @param tooltipClass The tooltip class
   * @return The html tooltip string
   */
  public static String getTooltipForProperty(String property, String[] params, String icon, String tooltipClass) {
    // Create the Tooltip instance 
    Tooltip tooltip = new Tooltip();
    // Set tooltip html code and icon
    tooltip.setIcon(Util.getString(icon, ResourceHelper.getTooltipIcon()));
    // setTooltipClass runs after the content setters. It only changes the class, so the order
    // between them does not matter.
    tooltip.setProperty(property, params);
    // Set the tooltipClass
    tooltip.setTooltipClass(tooltipClass);
    return tooltip.getTooltip();
  }

  /**
   * Gets a simple <i>tooltip-ised</i> icon containing the html code of the given text that will be displayed when
   * hovering the icon.
   * 
   * @param text The html code along the (i) icon.
   * @return the html tooltip string
   */
  public static String getTooltipForText(String text) {
    return getTooltipForText(text, null);
  }

  /**
   * Same as {@link #getTooltipForText(String)} but you can choose the tooltip icon.
   * 
   * @param text The html code along the (i) icon.
   * @param icon The tooltip icon
   * @return The html tooltip string
   */
  public static String getTooltipForText(String text, String icon) {
    // Create the Tooltip instance 
    Tooltip tooltip = new Tooltip();
    // Set tooltip html code and icon
    tooltip.setIcon(Util.getString(icon, ResourceHelper.getTooltipIcon()));
    tooltip.setInlineBody(text);
    return tooltip.getTooltip();
  }

  /**
   * Gets a simple <i>tooltip-ised</i> icon that will load a <i>LongDescProperty</i> when hovering the icon.
   * 
   * @param longdesc The URL that will be called to display the data of the tooltip when hovering the icon
   * @see #getLongdescProperty(String, String[], boolean)
   */
  public static String getTooltipForLongdesc(String longdesc) {
    return getTooltipForLongdesc(longdesc, null);
  }

  /**
   * Same as {@link #getTooltipForLongdesc(String)} but you can choose the tooltip icon.
   * 
   * @param longdesc The URL that will be called to display the data of the tooltip when hovering the icon
   * @param icon The tooltip icon
   * @see #getLongdescProperty(String, String[], boolean)
   */
  public static String getTooltipForLongdesc(String longdesc, String icon) {
    // Create the Tooltip instance 
    Tooltip tooltip = new Tooltip();
    // Set tooltip html code and icon
    tooltip.setIcon(Util.getString(icon, ResourceHelper.getTooltipIcon()));
    tooltip.setLongdesc(longdesc);
    return tooltip.getTooltip();
  }

  /**
   * Gets an icon whose title is the given text (the default tooltip icon is used).
   * 
   * @param title The HTML code to display in the title with a tooltip
   * @return a title tooltip string
   */
  public static String getTooltipForTitle(String title) {
    return getTooltipForTitle(title, null);
  }

  /**
   * Same as {@link #getTooltipForTitle(String)} but you can choose the tooltip icon.
   * 
   * @param title The HTML code to display in the title with a tooltip
   * @param icon The tooltip icon
   * @return a title tooltip string
   */
  public static String getTooltipForTitle(String title, String icon) {
    return getTooltipForTitle(title, icon, null);
  }

  /**
   * Same as {@link #getTooltipForTitle(String, String)} but you can also choose the class of the tooltip.
   * 
   * @param title The HTML code to display in the title with a tooltip
   * @param icon The tooltip icon
   * @param tooltipClass The tooltip class
   * @return a title tooltip string
   */
  public static String getTooltipForTitle(String title, String icon, String tooltipClass) {
    // Create the Tooltip instance 
    Tooltip tooltip = new Tooltip();
    // Set tooltip html code and icon
    tooltip.setIcon(Util.getString(icon, ResourceHelper.getTooltipIcon()));
    tooltip.setTitle(title);
    // Set the tooltipClass
    tooltip.setTooltipClass(tooltipClass);
    return tooltip.getTooltip();
  }

  // ~ Getter/Setter

  public String getBodyText() {
    return bodyText;
  }

  public void setBodyText(String bodyText) {
    this.bodyText = bodyText;
  }

  public String getProperty() {
    return property;
  }

  public void setProperty(String property) {
    this.property = property;
  }

  public String[] getParams() {
    return glpParams;
  }

  public void setParams(String[] glpParams) {
    this.glpParams = glpParams;
  }

  public String getLongdesc() {
    return longdesc;
  }

  public void setLongdesc(String longdesc) {
    this.longdesc = longdesc;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getSprite() {
    return sprite;
  }

  public void setSprite(String sprite) {
    this.sprite = sprite;
  }

  public static class Tooltip {

    /**
     * The defaults apply until setSprite or setTooltipClass replaces ttClass.
     */
    protected String ttClass = TooltipTag.TOOLTIP_CLASS;
    protected String ttInline = TooltipTag.TOOLTIP_CLASS_INLINE;
    protected String ttIcon = null;
    protected String ttJsp = null;
    protected String ttGlp = null;
    protected String[] ttGlpParams = null;
    protected String ttBody = null;
    protected String ttTitle = null;
    protected String ttAlt = "";

    /**
     * Builds the icon HTML. A title with no longdesc target gives a plain titled icon. With neither
     * a longdesc target nor a body it returns null. Otherwise the icon carries either a longdesc
     * attribute or a hidden inline span.
     */
    public String getTooltip() {
      // This is a Title tooltip: just return it
      if (Util.notEmpty(ttTitle) && Util.isEmpty(ttJsp)) {
        // Title mode ignores any glp and body. setTitle clears ttJsp, ttGlp and ttBody, so a later
        // setProperty or setLongdesc leaves this branch.
        return IconManager.getInstance().getHtmlIcon(Util.getString(ttIcon, ResourceHelper.getTooltipIcon()), Util.escapeJavaStringChar(ttAlt),
        Util.escapeJavaStringChar(ttTitle), Util.getString(ttClass, ""));
      }

      // This is not a title tooltip: may be a longdesc/inlineBody tooltip: add the ttGlp to the jsp call used as longdesc
      if (Util.isEmpty(ttJsp) && Util.isEmpty(ttBody)) {
        return null;
      }
      String ttJsp2 = ttJsp;
      // For the property source ttJsp is TOOLTIP_URI. The glp and its encoded params are appended
      // the same way as in getLongdescProperty.
      if (Util.notEmpty(ttGlp)) {
        ttJsp2 += "?glp=" + ttGlp;
        if (Util.notEmpty(ttGlpParams)) {
          for (int i = 0; i < ttGlpParams.length; i++) {
            ttJsp2 += "&amp;params=" + ServletUtil.encodeURL(ttGlpParams[i]);
          }
        }
      }

      // Add other tooltip attributes...
      String attr = " data-daldator-longdesc='" + ttJsp2 + "'";
      String inlineHtml = "";
      // An inline body drops the longdesc attribute entirely. The HTML is emitted in a hidden span
      // right after the icon, with the ttInline class.
      if (Util.notEmpty(ttBody)) {
        attr = "";
        inlineHtml = "<span class=\"" + ttInline + "\" style=\"display: none;\">" + ttBody + "</span>";
      }

      // Alt and title are escaped with escapeJavaStringChar. ttBody and the longdesc URL are
      // inserted as given.
      return IconManager.getInstance().getHtmlIcon(Util.getString(ttIcon, ResourceHelper.getTooltipIcon()), Util.escapeJavaStringChar(ttAlt), Util.escapeJavaStringChar(ttTitle), ttClass, attr) + inlineHtml;
    }

    /**
     * Each content setter clears the other sources, so the last one called decides the tooltip
     * kind.
     */
    public void setProperty(String glp, String[] glpParams) {
      ttGlp = glp;
      ttGlpParams = glpParams;
      ttJsp = TooltipTag.TOOLTIP_URI;
      ttBody = null;
    }

    public void setLongdesc(String base) {
      ttJsp = base;
      ttGlp = null;
      ttBody = null;
    }

    public void setInlineBody(String body) {
      ttJsp = null;
      ttGlp = null;
      ttBody = body;
    }

    public void setTitle(String titleText) {
      ttTitle = titleText;
      ttJsp = null;
      ttGlp = null;
      ttBody = null;
    }

    public void setIcon(String icn) {
      ttIcon = icn;
    }

    /**
     * The alt text defaults to "" when only the one-argument setIcon is used.
     */
    public void setIcon(String icn, String alt) {
      ttIcon = icn;
      ttAlt = alt;
    }

    /**
     * Empty or null sprites are ignored, and the icon and class set so far are kept.
     */
    public void setSprite(String sprite) {
      if (Util.isEmpty(sprite)) {
        return;
      }

      // The icon becomes "s.gif" so that the sprite class supplies the visible image.
      ttClass = TooltipTag.TOOLTIP_CLASS + " ss_sprite " + sprite;
      ttIcon = "s.gif";
    }

    public void setTooltipClass(String tooltipClass) {
      if (tooltipClass == null) {
        return;
      }

      // This replaces ttClass outright. Calling it after setSprite drops the sprite classes. A
      // null argument keeps the current class, while "" appends a trailing space.
      ttClass = TooltipTag.TOOLTIP_CLASS + " " + tooltipClass;
    }
  }
}
