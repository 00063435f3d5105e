<%--
  The display of a page portlet (PortletJsp): the page of its field jsp, when it is a page of the
  web app.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.PortalManager, generated.PortletJsp" %><%
  PortletJsp box = (PortletJsp) request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
  if (Util.notEmpty(box.getJsp()) && JcmsUtil.isLegalFile(box.getJsp())) {
%><daldator:include jsp="<%= box.getJsp() %>"/><%
  }
%>
