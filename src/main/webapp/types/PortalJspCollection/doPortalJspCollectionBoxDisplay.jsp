<%--
  The display of a collection with its own page (PortalJspCollection): the page of its field jsp, which shows
  the children of the collection; without a page, its children one after the other.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.*, generated.PortalJspCollection" %><%
  PortalJspCollection box = (PortalJspCollection) request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
  if (Util.notEmpty(box.getJsp()) && JcmsUtil.isLegalFile(box.getJsp())) {
%><daldator:include jsp="<%= box.getJsp() %>"/><%
  } else if (box.getChildren() != null) {
    for (PortalElement child : box.getChildren()) {
      if (child != null) {
%><daldator:include pub="<%= child %>"/><%
      }
    }
  }
%>
