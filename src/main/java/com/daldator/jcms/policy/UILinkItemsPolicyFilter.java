/*
 * Hooks for link-item UI components: one may rewrite the whole item set for a context, the other
 * decides per item starting from a default.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.uicomponent.linkitems.UILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;

import java.util.Set;

public interface UILinkItemsPolicyFilter extends PolicyFilter {

  Set<UILinkItem> handleLinkItems(UILinkItemsContext ctx, Set<UILinkItem> linkItems);

  boolean accept(UILinkItemsContext ctx, UILinkItem linkItem, boolean defaultAccept);

}
