<%--
  A portlet alone (parameters portletId and usage), as the portal's Ajax calls show it, in the
  portal mode of the session (request attribute EditPortal, as display.jsp sets it); and the
  move (position pos, relative) or cut (permanently) of a portlet of a collection (cid) by
  AJAXPortalManager, whose error message is shown. The portlets cut into the caddy can be pasted
  at the position into the collection: PortalManager runs the paste action of the link.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.*" %><%
  if (PortalManager.handleRequest(request, response, loggedMember)) {
    return;
  }
  String portalAction = request.getParameter("portalAction");
  if (("move".equals(portalAction) || "cut".equals(portalAction)) && "POST".equals(request.getMethod())) {
    if (!csrfToken.equals(request.getParameter("csrftoken"))) {
      jcmsContext.sendForbidden();
      return;
    }
    AJAXPortalManager portalManager = new AJAXPortalManager();
    String cid = request.getParameter("cid");
    int pos = Util.toInt(request.getParameter("pos"), 0);
    String error = "move".equals(portalAction)
        ? portalManager.movePortlet(cid, pos, Util.toBoolean(request.getParameter("relative"), false))
        : portalManager.cutPortlet(cid, pos, Util.toBoolean(request.getParameter("permanently"), false));
    if (Util.notEmpty(error)) {
      jcmsContext.setWarningMsg(error);
    } else {
      jcmsContext.setSuccessMsg(JcmsUtil.glp(userLang, "msg.ajax.portlet.done"));
    }
  }
  request.setAttribute("EditPortal", PortalManager.PORTAL_MODE_ENABLE.equals(PortalManager.receiveAction(request, null, PortalManager.PORTAL_ACTION_MODE)));
  PortalElement ajaxPortlet = HttpUtil.getDataParameter(request, "portletId", PortalElement.class);
  String ajaxUsage = HttpUtil.getAlphaNumParameter(request, "usage", null);
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<% if (ajaxPortlet != null) { %><daldator:include pub="<%= ajaxPortlet %>" usage="<%= ajaxUsage %>"/><% } %>
<% PortletCollection pasteCollection = HttpUtil.getDataParameter(request, "cid", PortletCollection.class);
   if (pasteCollection != null) {
     for (Publication cut : com.daldator.jcms.caddy.Caddy.getCaddy(request).getPublicationList()) {
       if (cut instanceof Portlet) { %>
<p class="paste"><a href="jcore/portal/ajaxPortal.jsp?portletId=<%= pasteCollection.getId() %>&amp;cid=<%= pasteCollection.getId() %>&amp;<%= PortalManager.getActionParam(pasteCollection, PortalManager.PORTAL_ACTION_PAST) %>=<%= ServletUtil.encodeURL(Util.toInt(request.getParameter("pos"), 0) + "|" + cut.getId()) %>"><%= JcmsUtil.glp(userLang, "ajax-portal.lbl.paste", HttpUtil.encodeForHTML(cut.getTitle(userLang))) %></a></p>
<%     }
     }
   } %>
<form method="post" action="jcore/portal/ajaxPortal.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (ajaxPortlet != null) { %><input type="hidden" name="portletId" value="<%= ajaxPortlet.getId() %>"><% } %>
  <label><%= JcmsUtil.glp(userLang, "ajax-portal.lbl.collection") %> <input type="text" name="cid" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("cid"), "")) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.position") %> <input type="text" name="pos" value="0"></label>
  <label><input type="checkbox" name="relative" value="true"> <%= JcmsUtil.glp(userLang, "ajax-portal.lbl.relative") %></label>
  <label><input type="checkbox" name="permanently" value="true"> <%= JcmsUtil.glp(userLang, "ajax-portal.lbl.permanently") %></label>
  <button type="submit" name="portalAction" value="move"><%= JcmsUtil.glp(userLang, "ajax-portal.lbl.move") %></button>
  <button type="submit" name="portalAction" value="cut"><%= JcmsUtil.glp(userLang, "ajax-portal.lbl.cut") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
