/*
 * Supplies a template policy that changes nothing: template entries, template usages and portlet
 * condition labels and values come back exactly as passed in. The portal-element styling hooks
 * answer null, getCssFiles adds no files and handleCondition does nothing, leaving them for
 * subclasses such as the login-based condition filter to fill in. getSkinTemplateUsage routes
 * through getTemplateUsage(Data, String), so overriding that one method also changes skin template
 * usage.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Data;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;

import java.io.File;
import java.util.List;

public class BasicTemplatePolicyFilter extends AbstractPolicyFilter implements TemplatePolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 101866 $";

  /**
    * @return {@true value}
    *
    * @see com.daldator.jcms.plugin.PluginComponent#init(com.daldator.jcms.plugin.Plugin)
    */
   @Override
   public boolean init(Plugin cplg) {
     return true;
   }

//---------------------------------------------------------------------
// TypeTemplate
//---------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public TypeTemplateEntry getTemplateEntry(String ttid, Data data, TypeTemplateEntry tte) {
    return tte;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TypeTemplateEntry getTemplateEntry(String ttid, Class<? extends Data> clazz, Workspace ws, TypeTemplateEntry tte) {
    return tte;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTemplateUsage(Data publication, String usage) {
    return usage;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTemplateUsage(Class<?> classe, String usage) {
    return usage;
  }

  /**
   * Delegating instead of returning templateUsage directly keeps skin usage and regular usage in
   * step: a subclass whose getTemplateUsage maps a usage to another name gets that same name back
   * for skins.
   */
  @Override
  public String getSkinTemplateUsage(Data data, String templateUsage) {
    return getTemplateUsage(data, templateUsage);
  }

//---------------------------------------------------------------------
// Portlet
//---------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public String getInnerClasses(PortalElement pe) {
    // Returns null, not an empty string, for every portal element; the other three styling hooks
    // do the same.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getOutterClasses(PortalElement pe) {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getInnerStyles(PortalElement pe) {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getOutterStyles(PortalElement pe) {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getCssFiles(List<File> fileList) {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getConditionLabels(String[] conditionLabels, Class<? extends PortalElement> pe, String display) {
    // Hands back the caller's own array reference, so the caller sees the array unchanged; pe and
    // display are ignored.
    return conditionLabels;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getConditionValues(String[] values, Class<? extends PortalElement> pe) {
    return values;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleCondition(String[] conditionValues) {

  }
}
