package com.daldator.jcms.uicomponent.linkitems;

import java.util.Comparator;

public class UILinkItemIndexComparator implements Comparator<UILinkItem> {


  @Override
  public int compare(UILinkItem item1, UILinkItem item2) {
    int uiLinkItemId1 = item1.getIndex();
    int uiLinkItemId2 = item2.getIndex();

    // Never returning 0 keeps every item in a TreeSet, even when indexes collide.
    if(uiLinkItemId1 == uiLinkItemId2) {
      return -1;
    }
    return ((uiLinkItemId1 > uiLinkItemId2) ? 1 : -1);
  }

}
