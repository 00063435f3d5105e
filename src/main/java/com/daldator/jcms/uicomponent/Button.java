/*
 * Renders an HTML button or link from settings gathered by ButtonBuilder and copied into the
 * Button once, at construction. getHtml joins getStartHtml, getInnerHtml and getEndHtml. The start
 * and end parts each resolve the element type again and store it in buttonType. So a "buttonType"
 * request attribute, or a url, can change the tag from the type the builder set. The inner part
 * draws icons through IconManager around the label.
 */
package com.daldator.jcms.uicomponent;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.Util;

import org.apache.commons.lang.StringUtils;

public class Button {

  /**
   * Used by both the builder and the Button when no type is given.
   */
  public static final ButtonType DEFAULT_BUTTON_TYPE = ButtonType.BUTTON;
  private String label;
  private String css;
  private String icon;
  private String iconSuffix;
  private String title;
  private ButtonType buttonType = DEFAULT_BUTTON_TYPE;
  private DataAttribute dataAttribute;
  private String htmlAttributes;
  private String confirmText;
  private boolean confirm;
  private String buttonContent;
  private String url;
  /**
   * True by default, so any non-empty url becomes an href and turns the button into a link.
   */
  private boolean addUrlAsHref = true;
  private String name;
  private String value;
  
  public enum ButtonType {
    A, BUTTON, BUTTON_SUBMIT;
  }
  
  public static class ButtonBuilder {
    
    private String label;
    private String css;
    private String icon;
    private String iconSuffix;
    private ButtonType buttonType = DEFAULT_BUTTON_TYPE;
    private DataAttribute dataAttribute;
    private String htmlAttributes;
    private String confirmText;
    private boolean confirm;
    private String buttonContent;
    private String url;
    private String title;
    private boolean addUrlAsHref = true;
    private String name;
    private String value;
    
    public Button build() {
      return new Button(this);
    }

    public ButtonBuilder label(String label) {
      this.label = label;
      return this;
    }
    
    public ButtonBuilder css(String css) {
      this.css = css;
      return this;
    }
    
    public ButtonBuilder icon(String icon) {
      this.icon = icon;
      return this;
    }
    
    public ButtonBuilder iconSuffix(String iconSuffix) {
      this.iconSuffix = iconSuffix;
      return this;
    }
    
    public ButtonBuilder confirm(boolean confirm) {
      this.confirm = confirm;
      return this;
    }
    
    public ButtonBuilder confirmText(String confirmText) {
      this.confirmText = confirmText;
      return this;
    }
    
    public ButtonBuilder dataAttribute(DataAttribute dataAttribute) {
      this.dataAttribute = dataAttribute;
      return this;
    }
    
    public ButtonBuilder htmlAttributes(String htmlAttributes) {
      this.htmlAttributes = htmlAttributes;
      return this;
    }
    
    public ButtonBuilder buttonType(ButtonType buttonType) {
      this.buttonType = buttonType;
      return this;
    }
    
    public ButtonBuilder buttonContent(String buttonContent) {
      this.buttonContent = buttonContent;
      return this;
    }
    
    public ButtonBuilder url(String url) {
      this.url = url;
      return this;
    }
    
    public ButtonBuilder title(String title) {
      this.title = title;
      return this;
    }
    
    public ButtonBuilder addUrlAsHref(boolean addUrlAsHref) {
      this.addUrlAsHref = addUrlAsHref;
      return this;
    }
    
    public ButtonBuilder name(String name) {
      this.name = name;
      return this;
    }
    
    public ButtonBuilder value(String value) {
      this.value = value;
      return this;
    }
    
  }
  
  /**
   * Copies each builder field, so reassigning builder fields after this call does not change this
   * instance.
   */
  public Button(ButtonBuilder builder) {
    this.label = builder.label;
    this.css = builder.css;
    this.icon = builder.icon;
    this.iconSuffix = builder.iconSuffix;
    this.buttonType = builder.buttonType;
    this.dataAttribute = builder.dataAttribute;
    this.htmlAttributes = builder.htmlAttributes;
    this.confirm = builder.confirm;
    this.confirmText = builder.confirmText;
    this.buttonContent = builder.buttonContent;
    this.url = builder.url;
    this.title = builder.title;
    this.addUrlAsHref = builder.addUrlAsHref;
    this.name = builder.name;
    this.value = builder.value;
  }
  
  public String getHtml() {

    StringBuilder sb = new StringBuilder();

    // The start and end tags each resolve the type on their own, so they agree only while the
    // request attribute and the fields stay the same between the two calls.
    sb.append(getStartHtml());

    sb.append(getInnerHtml());

    sb.append(getEndHtml());

    return sb.toString();
  }

  public String getStartHtml() {

    StringBuilder sb = new StringBuilder();
    
    // Overwrites the field with the resolved type, so later getButtonType calls return the
    // resolved value rather than the builder's.
    buttonType = resolveButtonType();

    if (getButtonType() == ButtonType.BUTTON || getButtonType() == ButtonType.BUTTON_SUBMIT) {
      sb.append("<button");
      if( getButtonType() == ButtonType.BUTTON) {
        sb.append(" type=\"button\" ");
      } else {
        sb.append(" type=\"submit\" ");
      }
      if (Util.notEmpty(name)) {
        sb.append(" name=\"" + name + "\" ");
      }
      if (Util.notEmpty(value)) {
        sb.append(" value=\"" + value + "\" ");
      }
    } else {

      sb.append("<a ");
      
      // A link gets an href only when a url exists and addUrlAsHref is true. Otherwise it is made
      // keyboard-focusable with tabindex 0, and it gets a button role unless htmlAttributes
      // already holds role="button".
      if (Util.notEmpty(url) && addUrlAsHref) {
        sb.append(" href=\""+ getUrl() +"\" ");
      } else {
      
        if (!StringUtils.contains(htmlAttributes, "role=\"button\"")) {
          sb.append("role=\"button\" ");
        }
        sb.append("tabindex=\"0\"");
      }
      
    }

    String css = StringUtils.defaultString(getCss());
    // Either flag turns on confirmation. With css "btn" and a confirmText, the class becomes "btn
    // confirm modal". With a null css it becomes " confirm modal".
    if (isConfirm() || Util.notEmpty(getConfirmText())) {
      css += " confirm modal";
    }
    
    // The class attribute, including the confirm classes, is written only when there is a class
    // to write.
    if (Util.notEmpty(css)) {
      sb.append(" class=\"" + css + "\"");
    }
    
    if (Util.notEmpty(getDataAttribute())) {
      // The DataAttribute is string-concatenated, so its toString form is what ends up in the tag.
      sb.append(" " + getDataAttribute());
    }
    
    if (Util.notEmpty(title)) {
      sb.append(" title=\"" + HttpUtil.encodeForHTMLAttribute(title) + "\"");
    }
    
    if (Util.notEmpty(getHtmlAttributes())) {
      sb.append(" " + getHtmlAttributes());
    }
    
    if (Util.notEmpty(getConfirmText())) {
      // The confirm text goes into data-daldator-text and is HTML-attribute encoded, like the title.
      sb.append(" data-daldator-text=\"" + HttpUtil.encodeForHTMLAttribute(getConfirmText()) + "\"");
    }
    
    sb.append(">");

    return sb.toString();
  }
  
  private ButtonType resolveButtonType() {
    
    // A "buttonType" attribute on the current request overrides every field. It must hold a
    // ButtonType, or the cast throws ClassCastException.
    ButtonType requestButtonType = (ButtonType) Channel.getChannel().getCurrentServletRequest().getAttribute("buttonType");
    
    if (Util.notEmpty(requestButtonType)) {
      return requestButtonType;
    }

    // After the request attribute: an explicit A, then any url used as href, gives A. An explicit
    // BUTTON_SUBMIT is kept, and every other case resolves to BUTTON.
    if (buttonType == ButtonType.A) {
      return buttonType;
    }

    // For example, the default BUTTON with url "/x" resolves to A. With addUrlAsHref false, the
    // same button stays BUTTON.
    if (Util.notEmpty(url) && addUrlAsHref) {
      return ButtonType.A;
    }

    return buttonType == ButtonType.BUTTON_SUBMIT ? buttonType : ButtonType.BUTTON;

  }

  public String getInnerHtml() {

    StringBuilder sb = new StringBuilder();
    if (Util.notEmpty(getIcon())) {
      sb.append(IconManager.getInstance().getHtmlIcon(getIcon()));
    }

    // The space goes only between the icon and the label. The suffix icon follows the label with
    // no space.
    if (Util.notEmpty(getLabel()) && Util.notEmpty(getIcon())) {
      sb.append(" ");
    }
    
    if (Util.notEmpty(getLabel())) {
      sb.append(getLabel());
    }
    
    if (Util.notEmpty(getIconSuffix())) {
      sb.append(IconManager.getInstance().getHtmlIcon(getIconSuffix()));
    }

    return sb.toString();
  }

  public String getEndHtml() {

    StringBuilder sb = new StringBuilder();
    // Resolved again rather than reusing the start tag's choice, so getEndHtml called on its own
    // still closes the tag that matches the current state.
    buttonType = resolveButtonType();

    if (getButtonType() == ButtonType.BUTTON || getButtonType() == ButtonType.BUTTON_SUBMIT) {
      sb.append("</button>");
    } else {
      sb.append("</a>");
    }

    return sb.toString();

  }

  public String getCss() {
    return css;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Returns this instance, so a chain ending in build() works on a Button as well as on the
   * builder.
   */
  public Button build() {
    return this;
  }

  public String getIcon() {
    return icon;
  }

  public String getIconSuffix() {
    return iconSuffix;
  }

  public ButtonType getButtonType() {
    return buttonType;
  }

  public boolean isConfirm() {
    return confirm;
  }

  public String getConfirmText() {
    return confirmText;
  }

  public DataAttribute getDataAttribute() {
    return dataAttribute;
  }

  public String getHtmlAttributes() {
    return htmlAttributes;
  }

  public String getButtonContent() {
    return buttonContent;
  }
  
  public String getUrl() {
    return url;
  }
  
  public String getTitle() {
    return title;
  }

  public boolean addUrlAsHref() {
    return addUrlAsHref;
  }
  
  public String getName() {
    return name;
  }
  
  public String getValue() {
    return value;
  }
  
}
