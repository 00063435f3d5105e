/*
 * Declares the hooks a template policy filter supplies: picking the template entry for a data item
 * or a type in a workspace, naming template usages, adding CSS classes, inline styles and CSS
 * files to portal elements, and labelling, valuing and handling display conditions. Several
 * methods receive the value computed so far and return the one to use.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Data;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;

import java.io.File;
import java.util.List;

public interface TemplatePolicyFilter extends PolicyFilter {

  String REVISION = "$Revision: 101866 $";

  TypeTemplateEntry getTemplateEntry(String key, Data data, TypeTemplateEntry typeTemplateEntry);

  TypeTemplateEntry getTemplateEntry(String key, Class<? extends Data> publi_data_class, Workspace workspace,
      TypeTemplateEntry typeTemplateEntry);

  String getTemplateUsage(Data data, String templateType);

  String getTemplateUsage(Class<?> publi_data_class, String templateType);

  String getSkinTemplateUsage(Data data, String templateType);

  String getInnerClasses(PortalElement component);

  String getOutterClasses(PortalElement component);

  String getInnerStyles(PortalElement component);

  String getOutterStyles(PortalElement component);

  /**
   * The method returns nothing, so its only effect is what it adds to or removes from the given
   * list.
   */
  void getCssFiles(List<File> listCssFiles);

  String[] getConditionLabels(String labels[], Class<? extends PortalElement> componentClass,
      String lang);

  String[] getConditionValues(String values[], Class<? extends PortalElement> componentClass);

  void handleCondition(String[] conditions);

}
