/*
 * Provides a link-item policy that keeps the given set and each accept decision unchanged.
 * compareTo returns 0 against any object, so comparison never places this filter before or after
 * another.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.uicomponent.linkitems.UILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;

import java.util.Set;

/**
 * Basic implementation of the UILinkItemsPolicyFilter
 */
public class BasicUILinkItemsPolicyFilter implements UILinkItemsPolicyFilter {
  
  /**
   * {@inheritDoc}
   */
  public Set<UILinkItem> handleLinkItems(UILinkItemsContext context, Set<UILinkItem> linkItems) {
    return linkItems;
  }

  /**
   * {@inheritDoc}
   */
  public boolean accept(UILinkItemsContext linkItemContext, UILinkItem linkItem, boolean accept) {
    return accept;
  }

  /**
   * {@inheritDoc}
   */
  public int compareTo(Object obj) {
    return 0;
  }
}
