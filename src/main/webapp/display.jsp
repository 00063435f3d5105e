<%--
  The display of a data (parameter id, or the home): what DisplayServlet forwards /display/<id> to
  and what index.jsp shows. PortalManager resolves the data, its portal and the redirects; the
  portal is shown with its full display template, which shows the data of the request.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.*" %><%
  DisplayContext displayContext = PortalManager.getDisplayContext(jcmsContext);
  if (displayContext == null) {
    jcmsContext.sendForbidden();
    return;
  }
  if (Util.notEmpty(displayContext.getRedirect())) {
    jcmsContext.sendRedirect(displayContext.getRedirect());
    return;
  }
  PortalManager.handleDisplayRequest(jcmsContext, displayContext, 0L);
  Publication displayed = displayContext.getPublication() != null ? displayContext.getPublication() : (Publication) displayContext.getPortal();
  if (displayed != null) {
    request.setAttribute("title", displayed.getTitle(userLang));
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<% if (displayContext.getPortal() != null) { %>
<daldator:include pub="<%= (Publication) displayContext.getPortal() %>"/>
<% } else if (displayContext.getPublication() != null) { %>
<daldator:include pub="<%= displayContext.getPublication() %>"/>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
