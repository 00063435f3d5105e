<%--
  The display of a portal element, where the include tag sends it (request attributes
  displayPortlet and templateUsage): the element becomes the request's PortalElement, and its
  template for the usage (box by default) is included, inside its skin for a skinable portlet in
  a box. The skin finds the template in the request attribute portletTemplate.
  The output is cached as the element's cache settings say (cacheType: Server, Session, Groups,
  Members, SessionAndVisitors, VisitorsOnly; cacheSensibility: Portal or Current category;
  invalidClass; invalidTime in minutes), unless PortalManager disables or refreshes it.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.*" %><%
  PortalElement portlet = (PortalElement) request.getAttribute("displayPortlet");
  if (portlet != null && portlet.canBeReadBy(loggedMember)) {
    String usage = Util.getString((String) request.getAttribute("templateUsage"), portlet.getDefaultTemplateUsage());
    Object previous = request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
    Object previousTemplate = request.getAttribute("portletTemplate");
    String template = portlet.getTemplatePath(usage, true);
    boolean logged = loggedMember != null;
    String cacheId = portlet.getId() + "_" + usage + "_" + userLang;
    if (logged && portlet.hasCacheGroups()) {
      cacheId += "_" + Util.join(JcmsUtil.dataArrayToStringArray(loggedMember.getGroups()), "_");
    } else if (logged && portlet.hasCacheMembers()) {
      cacheId += "_" + loggedMember.getId();
    }
    if (portlet.hasPortalCategoryCacheSensibility() && jcmsContext.getPortalCategory() != null) {
      cacheId += "_" + jcmsContext.getPortalCategory().getId();
    } else if (portlet.hasCurrentCategoryCacheSensibility() && jcmsContext.getCurrentCategory() != null) {
      cacheId += "_" + jcmsContext.getCurrentCategory().getId();
    }
    boolean sessionCache = portlet.hasCacheSession() || (logged && portlet.hasCacheSessionAndVisitors());
    boolean noCache = PortalManager.disableCache(request, portlet, loggedMember) || (logged && portlet.hasCacheVisitorsOnly());
    request.setAttribute(PortalManager.PORTAL_PORTALELEMENT, portlet);
    try {
%><daldator:cache id="<%= cacheId %>" session="<%= sessionCache %>" disabled="<%= noCache %>" refresh="<%= PortalManager.refreshCache(request, portlet, loggedMember) %>"
    classes="<%= portlet.getResolvedInvalidClass() %>" timeout="<%= portlet.getInvalidTime() > 0 ? portlet.getInvalidTime() : -1 %>"><%
      if (portlet instanceof PortletSkinable && "box".equals(usage)) {
        request.setAttribute("portletTemplate", template);
        pageContext.include("/" + portlet.getSkinPath(usage, true));
      } else {
        pageContext.include("/" + template);
      }
%></daldator:cache><%
    } finally {
      request.setAttribute(PortalManager.PORTAL_PORTALELEMENT, previous);
      request.setAttribute("portletTemplate", previousTemplate);
    }
  }
%>
