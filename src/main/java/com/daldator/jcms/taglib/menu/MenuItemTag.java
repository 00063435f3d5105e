/*
 * JSP tag that renders one menu entry by including a template resource and handing it the entry's
 * attributes. At start it picks the template: either the one set on the tag or the name that
 * MenuTag stored for the current request. It also derives the entry's depth and parent id from the
 * enclosing MenuTag or SubMenuTag. setContext then copies every attribute into the template's
 * context map, and clean resets them so the handler starts fresh when reused.
 */
package com.daldator.jcms.taglib.menu;

import com.daldator.jcms.taglib.IncludeTag;

import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class MenuItemTag extends IncludeTag {

  private static final long   serialVersionUID = 1L;
  
  /**
   * Fallback template name, used when no menuResource prefix was registered for the request.
   */
  private static final String RESOURCE         = "menuitem";
  private String              id;
  private String              label;
  private String              icon;
  private String              link;
  /**
   * -1 means no depth was derived, for example when the tag is not nested in a MenuTag or
   * SubMenuTag.
   */
  private int                 depthLevel       = -1;
  private int                 maxDepthLevel    = -1;
  private boolean             active;
  private String              parentId;
  private String              css;
  private String              htmlAttributes;

  /**
   * Reads the template name from the request-wide map filled by MenuTag, so a prefix "top" yields
   * "top-menuitem". Without one it returns "menuitem". SubMenuTag overrides this to use its own
   * key.
   */
  protected String getDefinedResource() {
    return (String) MenuTag.getIncludeObject(pageContext.getRequest(), MenuTag.MENUITEM_RESOURCE_ATTR, RESOURCE);
  }

  @Override
  public int doStartTag() throws JspException {
    // A resource set explicitly on the tag takes precedence over the name registered by MenuTag.
    if (getResource() == null) {
      setResource(getDefinedResource());
    }

    // A direct child of a MenuTag is at depth 0, and an entry inside a SubMenuTag is one level
    // deeper than that submenu. For example, menu > submenu > item gives depths 0 and 1. If the
    // parent is neither tag, depth and parentId keep their current values.
    Tag parent = getParent();
    if (parent != null && parent instanceof MenuTag) {
      MenuTag menuTag = ((MenuTag) parent);
      parentId = menuTag.getId();
      setDepthLevel(0);
      setMaxDepthLevel(menuTag.getMaxDepthLevel());
    } else if (parent instanceof SubMenuTag) {
      SubMenuTag submenuTag = (SubMenuTag) parent;
      parentId = submenuTag.getId();
      setDepthLevel(submenuTag.getDepthLevel() + 1);
      setMaxDepthLevel(submenuTag.getMaxDepthLevel());

    }
    return super.doStartTag();
  }

  /**
   * Every attribute, including nulls and the -1 depth defaults, is passed to the template under
   * its field name.
   */
  @Override
  public void setContext(Map<String, Object> contextMap, String resourceId) {
    super.setContext(contextMap, resourceId);
    contextMap.put("id", id);
    contextMap.put("label", label);
    contextMap.put("icon", icon);
    contextMap.put("link", link);
    contextMap.put("depthLevel", depthLevel);
    contextMap.put("maxDepthLevel", maxDepthLevel);
    contextMap.put("active", active);
    contextMap.put("parentId", parentId);
    contextMap.put("css", css);
    contextMap.put("htmlAttributes", htmlAttributes);
  }

  /**
   * Restores all field defaults, including depth -1 and inactive, so no value carries over to the
   * next use of this handler.
   */
  @Override
  public void clean() {
    super.clean();
    id = null;
    label = null;
    icon = null;
    link = null;
    depthLevel = -1;
    maxDepthLevel = -1;
    active = false;
    parentId = null;
    css = null;
    htmlAttributes = null;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(String id) {
    this.id = id;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String text) {
    this.label = text;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public String getCss() {
    return css;
  }

  public int getDepthLevel() {
    return depthLevel;
  }

  public void setDepthLevel(int depthLevel) {
    this.depthLevel = depthLevel;
  }

  public int getMaxDepthLevel() {
    return maxDepthLevel;
  }

  public void setMaxDepthLevel(int maxDepthLevel) {
    this.maxDepthLevel = maxDepthLevel;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public void setCss(String css) {
    this.css = css;
  }

  public String getHtmlAttributes() {
    return htmlAttributes;
  }

  public void setHtmlAttributes(String htmlAttributes) {
    this.htmlAttributes = htmlAttributes;
  }

}
