/*
 * A single shared manager hands each context-menu step to every CtxMenuPolicyFilter that
 * getPolicyFilters returns, in that order. There are three kinds of step. The initCtxMenu
 * overloads let each filter set up a menu. The checkCtxMenuItems overloads chain a char[] of
 * status ids from one filter to the next. The handleCtxMenuItems overloads either chain an item
 * count or let each filter write into the output buffer. In every loop, an exception from one
 * filter goes to handleException and the loop moves on to the next filter.
 */
package com.daldator.jcms.ajax;

import com.daldator.jcms.Category;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.CtxMenuPolicyFilter;

public class CtxMenuPolicyManager extends AbstractPolicyManager<CtxMenuPolicyFilter> {

  /**
   * Created eagerly when the class loads; with the private constructor, getInstance always returns
   * this one instance, so every caller works with the same inherited filter list.
   */
  private static final CtxMenuPolicyManager SINGLETON = new CtxMenuPolicyManager();

  /**
   * Private constructor. Singleton
   */
  private CtxMenuPolicyManager() {
  }

  public static final CtxMenuPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    // Supplies the element name that AbstractPolicyManager asks for through this override.
    return "ctxmenu-policy-filter";
  }

  /**
   * Init context menu
   */
  public void initCtxMenu(PublicationCtxMenu ctxMenu, JcmsJspContext jcmsContext) {
    // A filter that throws is reported and skipped, so a single faulty filter does not stop the
    // others from initialising the menu.
    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.initCtxMenu(ctxMenu, jcmsContext);

      } catch (Exception ex) {
        // The exception is not rethrown; control returns to the loop, which continues with the
        // next filter.
        handleException(ex, filter);
      }
    }
  }

  /**
   * Init context menu
   */
  public void initCtxMenu(MemberCtxMenu ctxMenu, JcmsJspContext jcmsContext) {
    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.initCtxMenu(ctxMenu, jcmsContext);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
  }

  /**
   * Init context menu
   */
  public void initCtxMenu(WidgetCtxMenu ctxMenu, JcmsJspContext jcmsContext) {
    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.initCtxMenu(ctxMenu, jcmsContext);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
  }

  /**
   * Check publication context menu items
   */
  public char[] checkCtxMenuItems(PublicationCtxMenu ctxMenu, Publication publication, char[] statusIds) {
    // chkIds starts as the caller's array and each filter's return value replaces it, so every
    // filter sees the ids left by the one before it. If a filter throws, chkIds keeps the previous
    // value. With no filters, statusIds itself is returned.
    char[] chkIds = statusIds;

    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        chkIds = filter.checkCtxMenuItems(ctxMenu, publication, chkIds);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return chkIds;
  }

  /**
   * Check category context menu items
   */
  public char[] checkCtxMenuItems(CategoryCtxMenu ctxMenu, Category category, char[] statusIds) {
    // Same chaining as the publication variant, with the category passed to each filter.
    char[] chkIds = statusIds;

    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        chkIds = filter.checkCtxMenuItems(ctxMenu, category, chkIds);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return chkIds;
  }

  /**
   * Check member context menu items
   */
  public char[] checkCtxMenuItems(MemberCtxMenu ctxMenu, Member member, char[] statusIds) {
    char[] chkIds = statusIds;

    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        chkIds = filter.checkCtxMenuItems(ctxMenu, member, chkIds);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return chkIds;
  }

  /**
   * Check widget context menu items
   */
  public char[] checkCtxMenuItems(WidgetCtxMenu ctxMenu, String widgetName, String widgetId, String dataId, char[] statusIds) {
    // Widgets are identified by name, id and data id strings rather than by a domain object; the
    // same array chaining applies.
    char[] chkIds = statusIds;

    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        chkIds = filter.checkCtxMenuItems(ctxMenu, widgetName, widgetId, dataId, chkIds);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return chkIds;
  }

  /**
   * Handle publication context menu items
   */
  public int handleCtxMenuItems(StringBuffer out, PublicationCtxMenu ctxMenu, Publication publication, char statusId) {
    // nb starts at 0 and is passed to each filter, and the filter's return value replaces it. For
    // example, if two filters each return their input plus 2, the result is 4. A filter that
    // throws leaves nb unchanged.
    int nb = 0;

    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        nb = filter.handleCtxMenuItems(out, ctxMenu, publication, statusId, nb);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return nb;
  }

  /**
   * Handle category context menu items
   */
  public int handleCtxMenuItems(StringBuffer out, CategoryCtxMenu ctxMenu, Category category, char statusId) {
    int nb = 0;

    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        nb = filter.handleCtxMenuItems(out, ctxMenu, category, statusId, nb);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return nb;
  }

  /**
   * Handle member context menu items
   */
  public int handleCtxMenuItems(StringBuffer out, MemberCtxMenu ctxMenu, Member member, char statusId) {
    int nb = 0;

    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        nb = filter.handleCtxMenuItems(out, ctxMenu, member, statusId, nb);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return nb;
  }

  /**
   * Handle widget context menu items
   */
  public int handleCtxMenuItems(StringBuffer out, WidgetCtxMenu ctxMenu, String widgetName, String widgetId, String dataId, char statusId) {
    int nb = 0;

    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        // Same count threading as the other overloads, with the widget identified by strings.
        nb = filter.handleCtxMenuItems(out, ctxMenu, widgetName, widgetId, dataId, statusId, nb);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return nb;
  }

  /**
   * Handle publication context menu items
   */
  public void handleCtxMenuItems(StringBuffer out, PublicationCtxMenu ctxMenu, Publication publication) {
    // Nothing is returned here: filters write straight into out. Anything a filter appended before
    // throwing stays in the buffer.
    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.handleCtxMenuItems(out, ctxMenu, publication);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
  }

  /**
   * Handle category context menu items
   */
  public void handleCtxMenuItems(StringBuffer out, CategoryCtxMenu ctxMenu, Category category) {
    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.handleCtxMenuItems(out, ctxMenu, category);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
  }

  /**
   * Handle member context menu items
   */
  public void handleCtxMenuItems(StringBuffer out, MemberCtxMenu ctxMenu, Member member) {
    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.handleCtxMenuItems(out, ctxMenu, member);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
  }

  /**
   * Handle widget context menu items
   */
  public void handleCtxMenuItems(StringBuffer out, WidgetCtxMenu ctxMenu, String widgetName, String widgetId, String dataId) {
    for (CtxMenuPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.handleCtxMenuItems(out, ctxMenu, widgetName, widgetId, dataId);

      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
  }
}
