<%--
  The display of a selection of portlets (PortletSelection): its children, one after the other.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.*" %><%
  PortletCollection box = (PortletCollection) request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
  PortalElement[] children = box.getChildren() == null ? new PortalElement[0] : box.getChildren();
  for (PortalElement child : children) {
    if (child != null) {
%><daldator:include pub="<%= child %>"/><%
    }
  }
%>
