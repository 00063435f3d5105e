/*
 * Supplies a wizard policy that lets every wizard start, does nothing once it ends and keeps
 * category names as given.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.workspace.WizardContext;

public class BasicWizardPolicyFilter extends AbstractPolicyFilter implements WizardPolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 21265 $";

  /**
    * @return {@true value}
    *
    * @see com.daldator.jcms.plugin.PluginComponent#init(com.daldator.jcms.plugin.Plugin)
    */
   @Override
   public boolean init(Plugin cplg) {
     return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean beforeWizard(WizardContext ctx) {
     // True for any context, including null, because ctx is not read.
     return true;
   }
   
   /**
    * {@inheritDoc}
    */
   public void afterWizard(WizardContext ctx) {
   }
   
   /**
    * {@inheritDoc}
    */
  public String handleCategoryName(String name, Category cat, WizardContext ctx) {
    // Returns name itself; cat and ctx do not influence the category name.
    return name;
  }

}
