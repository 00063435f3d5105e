/*
 * Offers a link that opens the edit page of a PortletIndicator in a modal. The link is shown to
 * any logged member who can work on that indicator.
 */
package com.daldator.jcms.portlet.actions;

import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import generated.PortletIndicator;

public class PortletIndicatorEditMetric extends AbstractUILinkItem {

  public PortletIndicatorEditMetric(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    // A null member short-circuits here, so anonymous visitors never reach canWorkOn.
    return ctx.getMember() != null
        && ctx.getMember().canWorkOn((PortletIndicator) ctx.getData());
  }

  @Override
  public String getLinkAttributes() {
    // The single id value is wrapped in a one-element array, the map shape the URL builder takes.
    String url = URLUtils.buildUrl("types/PortletIndicator/editIndicator.jsp",
        Util.getHashMap("id", new String[] {ctx.getData().getId()}));
    return new DataAttribute().addDaldatorActionData("modal")
        .addData("daldator-modal-url", url).toString();
  }

}
