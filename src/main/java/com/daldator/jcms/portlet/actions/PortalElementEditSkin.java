/*
 * Offers a link that opens a modal for editing a skinable portal element. accept() lets the link
 * through only when all of these hold: a member is logged in, the portal is a JPortal, the
 * workspace rule for collaborative spaces is met, the data is skinable, and the member can work on
 * both the element and the portal. getLinkAttributes() then builds the modal page URL from the
 * element and portal ids. It wraps that URL in data attributes that mark the link as a modal
 * action.
 */
package com.daldator.jcms.portlet.actions;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import generated.AbstractPortletSkinable;

import java.util.HashMap;

/**
 * Opens the portlet edition modal of a skinable PortalElement.
 */
public class PortalElementEditSkin extends AbstractUILinkItem {

  public PortalElementEditSkin(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    PortalInterface portal = ctx.getPortal();
    Member loggedMember = ctx.getMember();
    if (loggedMember == null) {
      return false;
    }
    if (!(portal instanceof AbstractJPortal)) {
      return false;
    }
    AbstractJPortal jportal = (AbstractJPortal) portal;
    Workspace dataWorkspace = ((Publication) ctx.getData()).getWorkspace();
    // In a collaborative space the element must belong to the current workspace. For any other
    // portal workspace this check is skipped.
    if (jportal.getWorkspace().isCollaborativeSpace()
        && !JcmsUtil.isSameId(dataWorkspace, ctx.getCurrentWS())) {
      return false;
    }
    if (!(ctx.getData() instanceof AbstractPortletSkinable)) {
      return false;
    }
    // Edit rights on the element alone are not enough; the member must also be able to work on the
    // enclosing portal.
    return loggedMember.canWorkOn((PortalElement) ctx.getData()) && loggedMember.canWorkOn(jportal);
  }

  @Override
  public String getLinkAttributes() {
    String url = "jcore/jportal/simpleEdition/editPortletModal.jsp";
    // The element id is sent twice, as editedPortlet and as id, next to the portal id.
    HashMap<String, String[]> parameterMap = Util.getHashMap("editedPortlet",
        new String[] {ctx.getData().getId()});
    parameterMap.put("jportal", new String[] {ctx.getPortal().getId()});
    parameterMap.put("id", new String[] {ctx.getData().getId()});
    String modalUrl = URLUtils.buildUrl(url, parameterMap);
    return new DataAttribute().addDaldatorActionData("modal")
        .addData("daldator-modal-url", modalUrl).toString();
  }

}
