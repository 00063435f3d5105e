/*
 * Singleton that runs the registered UILinkItemsPolicyFilter chain over link items. Each business
 * method passes a value through the filters in the order of getPolicyFilters, and each filter
 * receives the result of the one before it.
 */
package com.daldator.jcms.uicomponent.linkitems;

import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.UILinkItemsPolicyFilter;

import java.util.Set;

/**
 * <div class="en">
 * Manager for {@link UILinkItemsPolicyFilter} policy filters.
 * </div>
 */
public class UILinkItemPolicyManager extends AbstractPolicyManager<UILinkItemsPolicyFilter> {

  /**
   * <div class="en">
   * Singleton real instance
   * </div>
   */
  private static final UILinkItemPolicyManager SINGLETON = new UILinkItemPolicyManager();

  private UILinkItemPolicyManager() {
    super();
  }

  /**
   * <div class="en">
   * Get the manager
   * </div>
   * @return the singleton instance
   */
  public static final UILinkItemPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    // Tag name under which this manager's filters appear in the status XML.
    return "ui-links-items-policy-filter";
  }

  //
  // BUSINESS METHODS
  //

  public Set<UILinkItem> handleLinkItems(UILinkItemsContext ctx, Set<UILinkItem> linkItemsSet) {
    // If there are no filters, the caller's set is returned as it is. A filter may return a
    // different set object, and the next filter receives that set.
    Set<UILinkItem> modifiableMenu = linkItemsSet;
    for (UILinkItemsPolicyFilter filter : getPolicyFilters()) {
      modifiableMenu = filter.handleLinkItems(ctx, modifiableMenu);
    }
    return modifiableMenu;
  }


  public boolean accept(UILinkItemsContext ctx, UILinkItem linkItem, boolean initialAccept) {
    // The item's own accept() result is the starting value, so any filter can overturn it or keep
    // it.
    boolean accept = initialAccept;
    for (UILinkItemsPolicyFilter filter : getPolicyFilters()) {
      accept = filter.accept(ctx, linkItem, accept);
    }
    return accept;
  }


}
