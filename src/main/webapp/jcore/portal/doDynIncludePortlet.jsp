<%--
  The display of a portal element, which IncludeTag includes for <daldator:include pub="..."/> of a
  portal element: the element of the request attribute "displayPortlet", shown with its template of
  the usage of the request attribute "templateUsage" (its default usage when none), as the current
  portal element (request attribute "PortalElement") while it is shown.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.PortalElement" %><%
  PortalElement portlet = (PortalElement) request.getAttribute("displayPortlet");
  if (portlet == null || !portlet.canBeReadBy(loggedMember)) {
    return;
  }
  String usage = Util.getString((String) request.getAttribute("templateUsage"), portlet.getDefaultTemplateUsage());
  Object current = request.getAttribute("PortalElement");
  request.setAttribute("PortalElement", portlet);
%><jsp:include page="<%= \"/\" + portlet.getTemplatePath(usage, true) %>"/><%
  if (current != null) {
    request.setAttribute("PortalElement", current);
  } else {
    request.removeAttribute("PortalElement");
  }
%>
