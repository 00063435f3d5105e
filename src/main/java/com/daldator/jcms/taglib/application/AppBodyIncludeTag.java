/*
 * Renders an include resource, "app-body-include" unless another was set, and passes it header,
 * footer and action flags, a publication, a JSP path and a template name. doStartTag supplies the
 * default resource before handing control to the parent include logic. setContext copies the
 * fields into the context map the parent builds. clean puts every field back to its declared
 * default and drops an ajax-mode request attribute. The static getPubTemplate resolves the usage
 * string of a template for a publication's type.
 */
package com.daldator.jcms.taglib.application;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.uicomponent.TypeEntryDefaultTemplates;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * @jcms.tag name="app_body_include"
 * description="Insert header, pub and footer in one tag"
 * body-content="JSP"
 * category="Application"
 * 
 * @jcms.tag.attribute name="display"
 *                      required="false"
 *                      type="java.lang.String"
 *                      description="Display resource used to get the CSS for the tag."
 * 
 * @jcms.tag.attribute name="displayHeader"
 *                     required="false"
 *                     type="boolean"
 *                     description="display header"
 *  
 * @jcms.tag.attribute name="displayFooter"
 *                      required="false"
 *                      type="boolean"
 *                      description="display footer"
 * 
 * @jcms.tag.attribute name="displayActions"
 *                      required="false"
 *                      type="boolean"
 *                      description="display actions"
 * 
 * @jcms.tag.attribute name="pub"
 *                      required="false"
 *                      type="com.daldator.jcms.Publication"
 *                      description="Pub"
 *  
 * @jcms.tag.attribute name="jsp"
 *                      required="false"
 *                      type="java.lang.String"
 *                      description="JSP"
 *  
 * @jcms.tag.attribute name="template"
 *                      required="false"
 *                      type="java.lang.String"
 *                      description="app template to display pub"
 *  
 * @jcms.tag.attribute name="enable"
 *                      required="false"
 *                      type="boolean"
 *                      rtexprvalue="false"
 *                      description="Enable the tag or not."
 *                      default="true"
 */
public class AppBodyIncludeTag extends AbstractApplicationTag {

  /**
   * These defaults (header hidden, footer and actions shown) are repeated in clean, so changing
   * one means changing both places.
   */
  private boolean displayFooter  = true;
  private boolean displayHeader  = false;
  private boolean displayActions = true;
  private Publication pub        = null;
  private String jsp;
  /**
   * Names the default template of the APP_BODY type entry; clean restores this same value.
   */
  private String template = TypeEntryDefaultTemplates.APP_BODY + ".default";

  private static final String DEFAULT_RESOURCE = "app-body-include";

  @Override
  public int doStartTag() throws JspException {
    // Only a missing resource is replaced, so a resource given on the tag is kept; it is set
    // before delegating to the parent's doStartTag.
    if (this.getResource() == null) {
      setResource(DEFAULT_RESOURCE);
    }
    return super.doStartTag();
  }

  @Override
  public int doAfterBody() throws JspException {
    return super.doAfterBody();
  }

  /**
   * A null publication gives null. Otherwise the template is looked up on the type entry of the
   * publication's class, e.g. a template named "custom" that the type does not declare falls back
   * to the FULL ".default" template.
   */
  public static String getPubTemplate(Publication pub, String template) {
    if (pub == null)  {
      return null;
    }
    TypeTemplateEntry tte =  Channel.getChannel().getTypeEntry(pub.getClass()).getTemplateEntry(template);
    //If template doesn't exist
    if(tte == null) {
      tte = Channel.getChannel().getTypeEntry(pub.getClass()).getTemplateEntry(TypeEntryDefaultTemplates.FULL + ".default");
    }
    return tte.getUsage();
  }
  
  @Override
  public void setContext(Map<String, Object> context, String resource) {
    // The parent fills the map first, so any key it also wrote under one of these names is
    // replaced by this tag's value.
    super.setContext(context, resource);
    context.put("displayHeader", displayHeader);
    context.put("displayFooter", displayFooter);
    context.put("displayActions", displayActions);
    context.put("pub", pub);
    context.put("jsp", jsp);
    context.put("template", template);
  }

  @Override
  public void clean() {
    // Clears the ajax-mode request attribute as well as this tag's own fields.
    pageContext.getRequest().removeAttribute("jcms.mode.ajax");
    super.clean();
    // Each reset value matches the field's initializer above.
    displayHeader = false;
    displayFooter = true;
    displayActions = true;
    pub = null;
    jsp = null;
    template = TypeEntryDefaultTemplates.APP_BODY + ".default";
  }

  public boolean isDisplayFooter() {
    return displayFooter;
  }

  public void setDisplayFooter(boolean displayFooter) {
    this.displayFooter = displayFooter;
  }

  public boolean isDisplayActions() {
    return displayActions;
  }

  public void setDisplayActions(boolean displayActions) {
    this.displayActions = displayActions;
  }

  public void setDisplayHeader(boolean displayHeader) {
    this.displayHeader = displayHeader;
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.taglib.IncludeTag#getPub()
   */
  @Override
  public Publication getPub() {
    // Overrides the parent accessor so the publication is read from this class's own field, which
    // setContext passes as "pub".
    return pub;
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.taglib.IncludeTag#setPub(com.daldator.jcms.Publication)
   */
  @Override
  public void setPub(Publication pub) {
    this.pub = pub;
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.taglib.IncludeTag#getJsp()
   */
  @Override
  public String getJsp() {
    return jsp;
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.taglib.IncludeTag#setJsp(java.lang.String)
   */
  @Override
  public void setJsp(String jsp) {
    this.jsp = jsp;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

}
