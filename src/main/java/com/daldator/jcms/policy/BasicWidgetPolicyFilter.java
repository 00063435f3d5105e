/*
 * Widget policy filter that alters nothing: it reports successful initialisation, and each hook
 * hands back the actions, CSS class or tree node extra content it was given, unchanged, whatever
 * widget, category or counts are passed.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.widget.AbstractWidget;
import com.daldator.jcms.widget.TreeCat;

public class BasicWidgetPolicyFilter extends AbstractPolicyFilter implements WidgetPolicyFilter, PluginComponent {

  public static final String REVISION = "$Revision: 27692 $";

  /**
   * Always reports success and keeps no reference to the plugin.
   */
  public boolean init(Plugin plugin) {
    return true;
  }

  public String updateHiddenActions(String actions, AbstractWidget widget) {
    return actions;
  }

  public String updateCSS(String css, AbstractWidget widget) {
    return css;
  }

  public String getTreeCatNodeExtraContent(TreeCat treeCat, String extraContent, Category cat, int action, int nbElements) {
    return extraContent;
  }
}
