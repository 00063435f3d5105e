package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.widget.AbstractWidget;
import com.daldator.jcms.widget.TreeCat;

/**
 * The instance of this class can be accessed using {@link #getInstance()} !
 * <p>
 * This singleton manages the {@link WidgetPolicyFilter}s. Each hook runs every registered
 * filter in order and hands each filter's answer on to the next one.
 */
public class WidgetPolicyManager extends AbstractPolicyManager<WidgetPolicyFilter> {

  private static final WidgetPolicyManager SINGLETON = new WidgetPolicyManager();

  private WidgetPolicyManager() {}

  /**
   * Return the singleton instance
   * @return the singleton instance
   */
  public static WidgetPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    return "widget-policy-filter";
  }

  /**
   * @see WidgetPolicyFilter#updateHiddenActions(String, AbstractWidget)
   */
  public String updateHiddenActions(String actions, AbstractWidget widget) {
    for (WidgetPolicyFilter filter : getPolicyFilters()) {
      try {
        actions = filter.updateHiddenActions(actions, widget);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return actions;
  }

  /**
   * @see WidgetPolicyFilter#updateCSS(String, AbstractWidget)
   */
  public String updateCSS(String css, AbstractWidget widget) {
    for (WidgetPolicyFilter filter : getPolicyFilters()) {
      try {
        css = filter.updateCSS(css, widget);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return css;
  }

  /**
   * @see WidgetPolicyFilter#getTreeCatNodeExtraContent(TreeCat, String, Category, int, int)
   */
  public String getTreeCatNodeExtraContent(TreeCat treeCat, String extraContent, Category cat, int action, int nbElements) {
    for (WidgetPolicyFilter filter : getPolicyFilters()) {
      try {
        extraContent = filter.getTreeCatNodeExtraContent(treeCat, extraContent, cat, action, nbElements);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return extraContent;
  }
}
