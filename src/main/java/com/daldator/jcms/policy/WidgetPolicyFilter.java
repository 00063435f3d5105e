package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.widget.AbstractWidget;
import com.daldator.jcms.widget.TreeCat;

/**
 * Each hook receives the current value and returns the one to use. Returning the argument
 * unchanged leaves the widget's output as it was, as BasicWidgetPolicyFilter does.
 */
public interface WidgetPolicyFilter extends PolicyFilter {

  public static final String REVISION = "$Revision: 27753 $";

  /**
   * Filter the display of actions in the current widget.
   *
   * @param actions
   *          the HTML action list HTML/JavaScript code
   * @param widget
   *          the widget to which display actions will apply
   * @return the new actions list HTML/JavaScript code
   */
  @Deprecated
  public String updateHiddenActions(String actions, AbstractWidget widget);

  /**
   * Add/Remove CSS class
   *
   * @param css
   *          class in use.
   * @param widget
   *          the widget in which css is applied
   * @return a modified class
   */
  public String updateCSS(String css, AbstractWidget widget);

  /**
   * Add info below treeCat node
   *
   * @param treeCat
   *          current treeCat in use
   * @param extraContent
   *          current Html content of the node.
   * @param cat
   *          current Data that represent the category
   * @param action
   *          specify the expected action by int constants
   * @param nbElements
   *          number of elements
   * @return an extra content
   */
  public String getTreeCatNodeExtraContent(TreeCat treeCat, String extraContent, Category cat, int action, int nbElements);

}
