<%--
  The display of a portal element, where the include tag sends it (request attributes
  displayPortlet and templateUsage): the element becomes the request's PortalElement, and its
  template for the usage (box by default) is included, inside its skin for a skinable portlet in
  a box. The skin finds the template in the request attribute portletTemplate.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.*" %><%
  PortalElement portlet = (PortalElement) request.getAttribute("displayPortlet");
  if (portlet != null && portlet.canBeReadBy(loggedMember)) {
    String usage = Util.getString((String) request.getAttribute("templateUsage"), portlet.getDefaultTemplateUsage());
    Object previous = request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
    Object previousTemplate = request.getAttribute("portletTemplate");
    String template = portlet.getTemplatePath(usage, true);
    request.setAttribute(PortalManager.PORTAL_PORTALELEMENT, portlet);
    try {
      if (portlet instanceof PortletSkinable && "box".equals(usage)) {
        request.setAttribute("portletTemplate", template);
        pageContext.include("/" + portlet.getSkinPath(usage, true));
      } else {
        pageContext.include("/" + template);
      }
    } finally {
      request.setAttribute(PortalManager.PORTAL_PORTALELEMENT, previous);
      request.setAttribute("portletTemplate", previousTemplate);
    }
  }
%>
