/*
 * Offers a modal link for editing the query of a PortletQueryForeach. It is shown in every display
 * mode except pubList, to a logged member who can work on the portlet. The publications action
 * covers the pubList mode.
 */
package com.daldator.jcms.portlet.actions;

import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import generated.PortletQueryForeach;

public class PortletQueryForeachActionEditQuery extends AbstractUILinkItem {

  public PortletQueryForeachActionEditQuery(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    PortletQueryForeach data = (PortletQueryForeach) ctx.getData();
    // This is the exact inverse of the publications action's test. A null display mode lands on
    // this side and shows the query link.
    if ("pubList".equals(data.getDisplayMode())) {
      return false;
    }
    if (ctx.getMember() == null || !ctx.getMember().canWorkOn(data)) {
      return false;
    }
    return true;
  }

  @Override
  public String getLinkAttributes() {
    String url = URLUtils.buildUrl("types/PortletQueryForeach/editQuery.jsp",
        Util.getHashMap("id", new String[] {ctx.getData().getId()}));
    return new DataAttribute().addDaldatorActionData("modal")
        .addData("daldator-modal-url", url).toString();
  }

  @Override
  public String getIcon() {
    // Generic edit icon, as opposed to the publication-list icon of the sibling action.
    return "edit";
  }
}
