/*
 * Supplies a no-op CtxMenuPolicyFilter for the context menus of publications, categories, members
 * and widgets, so a plugin subclass overrides only the hooks it needs. init always succeeds, and
 * the initCtxMenu hooks change nothing. Each checkCtxMenuItems overload returns the item array it
 * received. The counting handleCtxMenuItems overloads return nItem as received, and the void
 * handleCtxMenuItems overloads append nothing to the buffer.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ajax.CategoryCtxMenu;
import com.daldator.jcms.ajax.MemberCtxMenu;
import com.daldator.jcms.ajax.PublicationCtxMenu;
import com.daldator.jcms.ajax.WidgetCtxMenu;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

/**
 * Basic implementation of {@link CtxMenuPolicyFilter}. All method are empty
 * implementation. Subclass could extend this class to implement only the need
 * policies to handle.
 */
public class BasicCtxMenuPolicyFilter extends AbstractPolicyFilter implements CtxMenuPolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 71516 $";
  
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }

  public void initCtxMenu(PublicationCtxMenu menu, JcmsJspContext jcmsContext) {
  }

  public void initCtxMenu(MemberCtxMenu menu, JcmsJspContext jcmsContext) {
  }

  public void initCtxMenu(WidgetCtxMenu menu, JcmsJspContext jcmsContext) {
  }

  /**
   * Returns the very array it receives, so every item reaches the caller untouched; the three
   * other checkCtxMenuItems overloads below behave the same way.
   */
  public char[] checkCtxMenuItems(PublicationCtxMenu menu, Publication pub, char[] items) {
    return items;
  }

  public char[] checkCtxMenuItems(CategoryCtxMenu menu, Category cat, char[] items) {
    return items;
  }

  public char[] checkCtxMenuItems(MemberCtxMenu menu, Member member, char[] items) {
    return items;
  }

  public char[] checkCtxMenuItems(WidgetCtxMenu menu, String zoneName, String widgetId, String portalId, char[] items) {
    return items;
  }

  /**
   * nItem passes through unchanged because nothing is written to buf, e.g. an nItem of 3 comes
   * back as 3; the three sibling overloads behave the same way.
   */
  public int handleCtxMenuItems(StringBuffer buf, PublicationCtxMenu menu, Publication pub, char item, int nItem) {
    return nItem;
  }

  public int handleCtxMenuItems(StringBuffer buf, CategoryCtxMenu menu, Category cat, char item, int nItem) {
    return nItem;
  }

  public int handleCtxMenuItems(StringBuffer buf, MemberCtxMenu menu, Member member, char item, int nItem) {
    return nItem;
  }

  public int handleCtxMenuItems(StringBuffer buf, WidgetCtxMenu menu, String zoneName, String widgetId, String portalId, char item, int nItem) {
    return nItem;
  }

  public void handleCtxMenuItems(StringBuffer buf, PublicationCtxMenu menu, Publication pub) {
  }

  public void handleCtxMenuItems(StringBuffer buf, CategoryCtxMenu menu, Category cat) {
  }

  public void handleCtxMenuItems(StringBuffer buf, WidgetCtxMenu menu, String zoneName, String widgetId, String portalId) {
  }

  public void handleCtxMenuItems(StringBuffer buf, MemberCtxMenu member, Member pub) {
  }

}
