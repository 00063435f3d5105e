package com.daldator.jcms.uicomponent.linkitems;

import java.util.Comparator;

public class UILinkItemIndexComparator implements Comparator<UILinkItem> {


  @Override
  public int compare(UILinkItem item1, UILinkItem item2) {
    int uiLinkItemId1 = item1.getIndex();
    int uiLinkItemId2 = item2.getIndex();

    // Distinct items sharing an index are ordered by identity, so a TreeSet keeps every one of them.
    if(uiLinkItemId1 == uiLinkItemId2) {
      return item1 == item2 ? 0 : Integer.compare(System.identityHashCode(item1), System.identityHashCode(item2));
    }
    return ((uiLinkItemId1 > uiLinkItemId2) ? 1 : -1);
  }

}
