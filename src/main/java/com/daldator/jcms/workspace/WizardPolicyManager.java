package com.daldator.jcms.workspace;

import com.daldator.jcms.Category;
import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.WizardPolicyFilter;

/**
 * Manager for {@link WizardPolicyFilter}, notifies all registered pilicy filters about wizard
 * importing related operations.
 */
public class WizardPolicyManager extends AbstractPolicyManager<WizardPolicyFilter> {

  /**
   * Created eagerly when the class loads; getInstance always returns this one instance.
   */
  private static final WizardPolicyManager SINGLETON = new WizardPolicyManager();

  /**
   * Private constructor of Singleton
   */
  private WizardPolicyManager() {
    // Constructor is intentionally empty.
  }
  
  public static final WizardPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    return "wizard-policy-filter";
  }
  
  /**
   * Invoked at start of wizard importing.
   */
  public boolean beforeWizard(WizardContext context) {
    // The first filter that returns false stops the loop, and the remaining filters are not asked.
    // A filter that throws is handled and does not veto the wizard.
    for (WizardPolicyFilter filter : getPolicyFilters()) {
      try {
        if (!filter.beforeWizard(context)) {
          return false;
        }
      }
      catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return true;
  }
  
  /**
   * Invoked at end of wizard importing.
   */
  public void afterWizard(WizardContext context) {
    // Every filter is called, even when an earlier one throws.
    for (WizardPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.afterWizard(context);
      }
      catch (Exception ex) {
        handleException(ex, filter);
      }
    }
  }
  
  /**
   * Invoked when importing category.
   */
  public String handleCategoryName(String defaultName, Category cat, WizardContext workflowContext) {
    String result = defaultName;
    // Filters are chained, and each receives the name produced by the previous one. For example,
    // "News" becomes "WS News" after the first filter and "WS News 2" after the second. A filter
    // that throws leaves the name unchanged.
    for (WizardPolicyFilter filter : getPolicyFilters()) {
      try {
        result = filter.handleCategoryName(result, cat, workflowContext);
      }
      catch (Exception ex) {
        handleException(ex, filter);
      }
    }

    return result;
  }
  
}
