package com.daldator.jcms.taglib.card;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * <code>IndicatorCardTag</code> is the specific CardTag for an indicator
 */
public class IndicatorCardTag extends CardTag {

  private static final long serialVersionUID = 1L;

  private String icon;

  private String text;

  private String tooltip;

  private double number;

  private String unit;

  private String iconCss;

  private String numberCss;

  /**
   * Separate from the private constants of CardTag, which are not visible here. The resource
   * becomes "indicator-card.default".
   */
  private static final String CARD_PREFIX_PROP = "indicator-card.";

  private static final String DEFAULT_RESOURCE = CARD_PREFIX_PROP + "default";

  /**
   * Sets its own default before CardTag.doStartTag() runs, so CardTag's null check then keeps it
   * instead of using "card.default".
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
   * The CardTag keys are put first, then the indicator keys. number is a primitive double, so it
   * is never null: an unset number reaches the resource as 0.0 and cannot be told apart from zero.
   */
  @Override
  public void setContext(Map<String, Object> map, String uid) {
    super.setContext(map, uid);
    map.put("icon", icon);
    map.put("iconCss", iconCss);
    map.put("numberCss", numberCss);
    map.put("text", text);
    map.put("tooltip", tooltip);
    map.put("number", number);
    map.put("unit", unit);
  }

  /**
   * Resets the indicator fields after CardTag's reset. number returns to 0 for the next use of the
   * instance.
   */
  @Override
  public void clean() {
    super.clean();
    icon = null;
    iconCss = null;
    numberCss = null;
    text = null;
    tooltip = null;
    number = 0;
    unit = null;

  }

  /**
   * @return The name of the icon
   */
  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  /**
   * @return The text displayed in the indicator-card
   */
  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  /**
   * @return The number displayed in the indicator-card
   */
  public double getNumber() {
    return number;
  }

  public void setNumber(double number) {
    this.number = number;
  }

  /**
   * @return The String unit displayed after the number in the indicator-card
   */
  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  /**
   * @return The css of the icon
   */
  public String getIconCss() {
    return iconCss;
  }

  public void setIconCss(String iconCss) {
    this.iconCss = iconCss;
  }

  /**
   * @return The css of the indicator number
   */
  public String getNumberCss() {
    return numberCss;
  }

  public void setNumberCss(String numberCss) {
    this.numberCss = numberCss;
  }

  /**
   * @return The tooltip of the indicator
   */
  public String getTooltip() {
    return tooltip;
  }

  public void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }
}
