package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.workspace.WizardContext;

/**
 * The Interface WizardPolicyFilter.
 */
public interface WizardPolicyFilter extends PolicyFilter {

  /**
   * beforeWizard returns a success flag, while afterWizard returns nothing. handleCategoryName
   * gets the proposed name and returns the name to use for the category.
   */
  static final String REVISION = "$Revision: 21265 $";

  /**
   * Before wizard.
   *
   * @param context the context
   * @return true, if successful
   */
  boolean beforeWizard(final WizardContext context);

  /**
   * After wizard.
   *
   * @param context the context
   */
  void afterWizard(final WizardContext context);

  /**
   * Handle category name.
   *
   * @param name the name
   * @param cat the cat
   * @param context the context
   * @return the string
   */
  String handleCategoryName(final String name, final Category cat, final WizardContext context);

}
