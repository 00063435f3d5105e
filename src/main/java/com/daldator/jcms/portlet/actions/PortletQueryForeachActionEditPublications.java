/*
 * Offers a modal link for editing the publication list of a PortletQueryForeach. It is shown only
 * in the pubList display mode, and only to a logged member who can work on the portlet. The
 * query-edit action applies the opposite mode test, so the two links never appear together.
 */
package com.daldator.jcms.portlet.actions;

import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import generated.PortletQueryForeach;

public class PortletQueryForeachActionEditPublications extends AbstractUILinkItem {

  public PortletQueryForeachActionEditPublications(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    PortletQueryForeach data = (PortletQueryForeach) ctx.getData();
    // Calling equals on the literal keeps a null display mode from throwing. A null mode counts as
    // not pubList, so the link is hidden.
    if (!"pubList".equals(data.getDisplayMode())) {
      return false;
    }
    if (ctx.getMember() == null || !ctx.getMember().canWorkOn(data)) {
      return false;
    }
    return true;
  }

  @Override
  public String getLinkAttributes() {
    String url = URLUtils.buildUrl("types/PortletQueryForeach/editPublications.jsp",
        Util.getHashMap("id", new String[] {ctx.getData().getId()}));
    return new DataAttribute().addDaldatorActionData("modal")
        .addData("daldator-modal-url", url).toString();
  }

  @Override
  public String getIcon() {
    // Icon name used for this entry in the portlet's action menu.
    return "setup-portlet-publication-list";
  }
}
