package com.daldator.jcms.taglib.application;

import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.ServletUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * @jcms.tag name="app_sidebar_section"
 *           description="Application Sidebar Section tag. This tag can only be used inside an '<jcms:app_sidebar>' tag."
 *           category="Application"
 *           body-content="JSP"
 *           icon="icon-ui-island-content"
 * 
 * @jcms.tag.attribute name="icon"
 *                     type="String"
 *                     required="false"
 *                     description="Section icon (FontAwesome icon). See https://fontawesome.com/ for the full list of icons. In order to reference the right icon, you can retrieve its class in the 'Free Icons' tab and remove the 'fa' prefix before using it as attribute. If no icon is specified, it will look for a glp property with the following pattern: 'section.[sidebarId].[sectionName]'."
 * 
 * @jcms.tag.attribute name="title"
 *                     type="String"
 *                     required="false"
 *                     description="Custom title or glp. Default title is built following this pattern: 'section.[sidebarId].[sectionName]'"
 * 
 * @jcms.tag.attribute name="url"
 *                     type="String"
 *                     required="false"
 *                     description="URL the section should redirect to when clicked. URL can be relative."
 *
 * @jcms.tag.attribute name="dataAttribute"
 *                     rtexprvalue="false"
 *                     description="Object to add data attributes."
 *                     type="com.daldator.jcms.uicomponent.DataAttribute"
 *
 * @jcms.tag.attribute name="collapsable"
 *                     required="false"
 *                     description="Define if the section can be collapsed or not."
 * 
 * @jcms.tag.attribute name="collapsed"
 *                     required="false"
 *                     description="Define if the section is collapsed or not."
 * 
 * @jcms.tag.attribute name="htmlAttributes"
 *                     required="false"
 *                     description="Can be used to add custom HTML attributes to the <li class='daldator-child-section-items'> tag."
 * 
 * @jcms.tag.attribute name="titleHtmlAttributes"
 *                     required="false"
 *                     description="Can be used to add custom HTML attributes to the <h4 class='daldator-child-section-title'> tag."
 * 
 * @jcms.tag.attribute name="css"
 *                     required="false"
 *                     description="Can be used to add custom css to the main div, it will be displayed next to the daldator-child-section css"
 * 
 * @jcms.tag.attribute name="name"
 *                     required="false"
 *                     description="Can be used to override the section name used as identifier in glp properties and entries. (Ex.: name=&quot;home&quot; -> &lt;	entry name=&quot;section.home.title&quot;&gt; in glp)"
 * 
 * @jcms.tag.attribute
 *                     name="resource"
 *                     type="String"
 *                     rtexprvalue="false"
 *                     description="Path to the resource (JSP) used by the tag."
 *                     required="false"
 *                     default="app-sidebar-section"
 * 
 * @jcms.tag.attribute
 *                     name="enable"
 *                     type="boolean"
 *                     rtexprvalue="false"
 *                     description="To enable the tag or not."
 *                     default="true"
 *  
 * @jcms.tag.fragment
 *                     name="preBody"
 *                     description="fragment before body of tag"
 *  
 * @jcms.tag.fragment
 *                     name="postBody"
 *                     description="fragment after body of tag"
 * 
 */

public class AppSidebarSectionTag extends AbstractApplicationTag {

  /**
   * collapsable starts false and collapsed starts true. clean() restores both to these values.
   */
  private String       icon;
  private String       title;
  private String       url;
  private DataAttribute dataAttribute;
  private boolean      collapsable        = false;
  private boolean      collapsed          = true;
  private String       htmlAttributes;
  private String       titleHtmlAttributes;
  private String       css;
  private String       name;

  private static final String DEFAULT_RESOURCE = "app-sidebar-section";

  /**
   * The "app-sidebar-section" resource is used only when no resource attribute was given. A
   * subclass that set its own resource earlier keeps it.
   */
  @Override
  public int doStartTag() throws JspException {
    if (this.getResource() == null) {
      setResource(DEFAULT_RESOURCE);
    }
    // Every start of the tag asks the request for two new DOM ids, one for the section and one for
    // its title. The prefixes are "sidebarSection" and "sidebarSectionTitle".
    String sideBarSectionId = ServletUtil.generateUniqueDOMId((HttpServletRequest) pageContext.getRequest(), "sidebarSection");
    String sideBarSectionTitleId = ServletUtil.generateUniqueDOMId((HttpServletRequest) pageContext.getRequest(), "sidebarSectionTitle");

    // The ids go into request attributes rather than the context map. They are set before
    // delegating to the parent tag, and the next section in the same request overwrites them.
    pageContext.getRequest().setAttribute("sidebarSectionTitleId", sideBarSectionTitleId);
    pageContext.getRequest().setAttribute("sidebarSectionId", sideBarSectionId);
    return super.doStartTag();
  }
  
  @Override
  public int doAfterBody() throws JspException {
    return super.doAfterBody();
  }
  
  /**
   * Adds the section attributes to the context under their attribute names. Subclasses call this
   * and then add their own keys.
   */
  @Override
  public void setContext(Map<String, Object> context, String resource) {
    super.setContext(context, resource);
    context.put("icon", icon);
    context.put("title", title);
    context.put("url", url);
    context.put("dataAttribute", dataAttribute);
    context.put("collapsable", collapsable);
    context.put("collapsed", collapsed);
    context.put("htmlAttributes", htmlAttributes);
    context.put("titleHtmlAttributes", titleHtmlAttributes);
    context.put("css", css);
    context.put("name", name);
  }
  
  /**
   * Resets the section attributes after the parent cleanup. collapsed returns to true and
   * collapsable returns to false.
   */
  @Override
  public void clean() {
    super.clean();
    icon = null;
    title = null;
    url = null;
    dataAttribute = null;
    collapsed = true;
    collapsable = false;
    htmlAttributes = null;
    titleHtmlAttributes = null;
    css = null;
    name = null;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public DataAttribute getDataAttribute() {
    return dataAttribute;
  }

  public void setDataAttribute(DataAttribute dataAttribute) {
    this.dataAttribute = dataAttribute;
  }

  public boolean isCollapsable() {
    return collapsable;
  }

  public void setCollapsable(boolean collapsable) {
    this.collapsable = collapsable;
  }

  public boolean isCollapsed() {
    return collapsed;
  }

  public void setCollapsed(boolean collapsed) {
    this.collapsed = collapsed;
  }

  public String getHtmlAttributes() {
    return htmlAttributes;
  }

  public void setHtmlAttributes(String htmlAttributes) {
    this.htmlAttributes = htmlAttributes;
  }

  public String getCss() {
    return css;
  }

  public void setCss(String css) {
    this.css = css;
  }

  public String getTitleHtmlAttributes() {
    return titleHtmlAttributes;
  }

  public void setTitleHtmlAttributes(String titleHtmlAttributes) {
    this.titleHtmlAttributes = titleHtmlAttributes;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

}
