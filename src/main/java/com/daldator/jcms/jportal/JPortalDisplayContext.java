package com.daldator.jcms.jportal;

import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.jcms.wysiwyg.WysiwygRenderer;
import com.daldator.util.HtmlUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the display data of a JPortal page: CSS classes of the body tag and page meta data.
 */
public class JPortalDisplayContext {

  /**
   * Set of css classes applied to the HTML body tag.
   */
  private Set<String> cssClasses = new HashSet<>();
  
  /**
   * Optional page title set to the HTML title tag.
   */
  private String pageTitle;
  
  /**
   * Page meta description.
   */
  private String pageDescription;
  
  /**
   * Page meta keywords.
   */
  private Set<String> pageKeywords;
  
  /**
   * Twitter and OpenGraph tag:image
   */
  private String pageImage;
  
  /**
   * Add a css class to the final HTML body tag class attribute.
   * 
   * @param cssClass to add
   */
  public void addCssClass(String cssClass) {
    // Null is ignored, so getCssClass never emits "null".
    if (cssClass != null) {
      this.cssClasses.add(cssClass);
    }
  }
  
  /**
   * @param hasAnimation should animate elements from the current JPortal hierarchy
   */
  public void setHasAnimation(boolean hasAnimation) {
    if (hasAnimation) {
      addCssClass("has-animation");
    }
  }
  
  /**
   * @return true if a publication is displayed from the current JPortal hierarchy.
   */
  public boolean hasPub() {
    return cssClasses.contains(JPortalConstants.PUB_DISPLAYED_CSS_CLASS);
  }
  
  /**
   * @return true if elements from the current JPortal hierarchy should be animated.
   */
  public boolean hasAnimation() {
    return cssClasses.contains("has-animation");
  }
  
  /**
   * Return the CSS classes to be set on the HTML body tag.
   * 
   * @return a string of CSS classes
   */
  public String getCssClass() {
    String retClass = "";
    if (hasAnimation()) {
      retClass += "has-animation";
    }
    
    // Each class gets a leading space. The order follows HashSet iteration and is not stable.
    for(String clazz: cssClasses){
      retClass += " " + clazz;
    }
    
    boolean hasPortlet = cssClasses.contains(JPortalConstants.PORTLET_DISPLAYED_CSS_CLASS);
    boolean hasJsp = cssClasses.contains(JPortalConstants.JSP_DISPLAYED_CSS_CLASS);
    boolean hasPub = hasPub();
    // Exactly one of has-nothing-displayed or has-something-displayed is always appended. The
    // choice depends on whether a portlet, JSP or publication marker class was added.
    if (!hasPortlet && !hasJsp && !hasPub) {
      retClass += " "+JPortalConstants.NOTHING_DISPLAYED_CSS_CLASS;
    } else {
      retClass += " "+JPortalConstants.SOMETHING_DISPLAYED_CSS_CLASS;
    }
    
    return retClass;
  }

  public String getPageTitle() {
    return pageTitle;
  }

  public void setPageTitle(String pageTitle) {
    this.pageTitle = pageTitle;
  }

  public String getPageDescription() {
    return pageDescription;
  }

  public void setPageDescription(String pageDescription, String lng) {
    // JHTML descriptions are rendered in the locale of lng and reduced to plain text, so the meta
    // description holds no markup. Any other value is stored as given.
    if (JHTMLUtils.isJHTML(null, pageDescription)) {
      pageDescription = HtmlUtil.html2text(WysiwygRenderer.processWysiwyg(pageDescription, I18nUtil.getLocale(lng), null));
    }
    
    this.pageDescription = pageDescription;
  }

  public Set<String> getPageKeywords() {
    return pageKeywords;
  }

  public void setPageKeywords(Set<String> pageKeywords) {
    this.pageKeywords = pageKeywords;
  }

  public String getPageImage() {
    return pageImage;
  }

  public void setPageImage(String pageImage) {
    this.pageImage = pageImage;
  }

}
