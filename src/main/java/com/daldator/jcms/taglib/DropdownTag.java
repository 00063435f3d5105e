/*
 * Collects dropdown settings from tag attributes through its setters, falls back to the "dropdown"
 * resource when none was given, and copies all nineteen settings into the context map that the
 * parent IncludeTag passes to setContext. clean() resets every field after use, so a reused tag
 * instance does not carry attributes from one use into the next.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Data;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.workspace.Workspace;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * UI Tag to render a dropdown list
 */
public class DropdownTag extends IncludeTag { 
  
  /**
   * Text settings start as empty strings, so the template gets "" rather than null for any
   * attribute left out.
   */
  private String triggerLabel = "";
  private String triggerIcon = "";
  private String triggerIconAlt = "";
  private String triggerCss = "";
  private String triggerTitle = "";
  /**
   * Element names for the wrapper and the trigger; clean() restores these same "div" and "button"
   * defaults.
   */
  private String wrapperTag = "div";
  private String triggerTag = "button";
  private String wrapperCss = "";
  private String menuCss = "";
  
  /**
   * Null unless set; clean() sets it back to null.
   */
  private DataAttribute menuDataAttribute = null;
  private String triggerHtmlAttributes = "";
  private String wrapperHtmlAttributes = "";
  private DataAttribute triggerDataAttribute;
  
  // Generate item menu options
  private String itemsPropPrefix = "";
  /**
   * These values are passed to the template unchanged, together with itemsPropPrefix; this class
   * does not read them itself.
   */
  private Class dataClass;
  private Class stopSuperClass;
  private Workspace itemsWorkspace;
  private Data data;
  
  /**
   * Starts as null, but clean() sets it to "", so a reused instance puts "" instead of null into
   * the context.
   */
  private String dropdownId;
  
  @Override
  public int doStartTag() throws JspException {
    // The fallback must be set before super.doStartTag(), so the parent already sees the
    // "dropdown" resource when it starts.
    if (getResource() == null) {
      setResource("dropdown");
    }
    return super.doStartTag();
  }
  
  @Override
  public int doAfterBody() throws JspException {
    // Passes through unchanged; the dropdown adds no handling of its own between body passes.
    return super.doAfterBody();
  }
  
  @Override
  public void setContext(Map<String, Object> context, String key) {
    // The parent fills the map first, so any same-named key put below replaces the parent's value.
    super.setContext(context, key);
    context.put("triggerLabel", triggerLabel);
    context.put("triggerIcon", triggerIcon);
    context.put("triggerIconAlt", triggerIconAlt);
    context.put("triggerCss", triggerCss);
    context.put("triggerTitle", triggerTitle);
    context.put("triggerTag", triggerTag);
    context.put("triggerHtmlAttributes", triggerHtmlAttributes);
    context.put("wrapperHtmlAttributes", wrapperHtmlAttributes);
    context.put("triggerDataAttribute", triggerDataAttribute);
    context.put("wrapperTag", wrapperTag);
    context.put("wrapperCss", wrapperCss);
    context.put("menuCss", menuCss);
    context.put("menuDataAttribute", menuDataAttribute);
    context.put("itemsPropPrefix", itemsPropPrefix);
    context.put("dataClass", dataClass);
    context.put("stopSuperClass", stopSuperClass);
    context.put("itemsWorkspace", itemsWorkspace);
    context.put("data", data);
    context.put("dropdownId", dropdownId);
  }
  
  @Override
  public void clean() {
    // The parent state is reset first, then each dropdown field is set back to its default value.
    super.clean();
    triggerLabel = "";
    triggerCss = "";
    triggerTitle = "";
    triggerIcon = "";
    triggerIconAlt = "";
    triggerTag = "button";
    triggerHtmlAttributes = "";
    wrapperHtmlAttributes = "";
    triggerDataAttribute = null;
    wrapperTag = "div";
    wrapperCss = "";
    menuCss = "";
    menuDataAttribute = null;
    itemsPropPrefix = "";
    dataClass = null;
    stopSuperClass = null;
    itemsWorkspace = null;
    data = null;
    dropdownId = "";
  }
  
  public void setTriggerLabel(String triggerLabel) {
    this.triggerLabel = triggerLabel;
  }

  public void setTriggerIcon(String triggerIcon) {
    this.triggerIcon = triggerIcon;
  }

  public void setTriggerCss(String triggerCss) {
    this.triggerCss = triggerCss;
  }
    
  public void setWrapperCss(String wrapperCss) {
    this.wrapperCss = wrapperCss;
  }
  
  public void setWrapperTag(String wrapperTag) {
    this.wrapperTag = wrapperTag;
  }
  
  public void setTriggerTitle(String triggerTitle) {
    this.triggerTitle = triggerTitle;
  }
  
  public void setTriggerHtmlAttributes(String htmlAttributes) {
    this.triggerHtmlAttributes = htmlAttributes;
  }
  
  public void setTriggerDataAttribute(DataAttribute dataAttribute) {
    this.triggerDataAttribute = dataAttribute;
  }
  
  public void setItemsPropPrefix(String propPrefix) {
    this.itemsPropPrefix = propPrefix;
  }
  
  public void setDataClass(Class dataClass) {
    this.dataClass = dataClass;
  }
  
  public void setStopSuperClass(Class stopSuperClass) {
    this.stopSuperClass = stopSuperClass;
  }
  
  public void setItemsWorkspace(Workspace workspace) {
    this.itemsWorkspace = workspace;
  }
  
  public void setData(Data data) {
    this.data = data;
  }
  
  public void setDropdownId(String dropdownId) {
    this.dropdownId = dropdownId;
  }
  
  public void setMenuCss(String menuCss) {
    this.menuCss = menuCss;
  }

  public void setMenuDataAttribute(DataAttribute dataAttribute) {
    this.menuDataAttribute = dataAttribute;
  }
  
  public void setTriggerTag(String triggerTag) {
    this.triggerTag = triggerTag;
  }

  public void setTriggerIconAlt(String triggerIconAlt) {
    this.triggerIconAlt = triggerIconAlt;
  }
  
  public void setWrapperHtmlAttributes(String wrapperHtmlAttributes) {
    this.wrapperHtmlAttributes = wrapperHtmlAttributes;
  }
  
 
}
