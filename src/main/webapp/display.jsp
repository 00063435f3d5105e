<%--
  The display of a data (parameter id, or the home): what DisplayServlet forwards /display/<id> to
  and what index.jsp shows. The portal actions of the request (PortalAction_<id>_<action>: paste
  and cut of portlets) run first. PortalManager resolves the data, its portal and the redirects; a
  redirect portal sends the browser to its URL. The portal is shown with its full display template,
  which shows the data of the request; a category shows its children and its publications below.
  The rendering is measured for each running profiler, and the page is counted in the statistics.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.*, com.daldator.jcms.tools.Profiler" %><%
  if (PortalManager.handleRequest(request, response, loggedMember)) {
    return;
  }
  DisplayContext displayContext = PortalManager.getDisplayContext(jcmsContext);
  if (displayContext == null) {
    jcmsContext.sendForbidden();
    return;
  }
  if (Util.notEmpty(displayContext.getRedirect())) {
    jcmsContext.sendRedirect(displayContext.getRedirect());
    return;
  }
  if (displayContext.getPortal() instanceof PortalRedirect) {
    PortalRedirect portalRedirect = (PortalRedirect) displayContext.getPortal();
    String redirectUrl = PortalPolicyManager.getInstance().checkRedirect(portalRedirect.getRedirectURL(loggedMember, displayContext), portalRedirect, displayContext, loggedMember);
    if (Util.notEmpty(redirectUrl)) {
      jcmsContext.sendRedirect(redirectUrl);
      return;
    }
  }
  PortalManager.handleDisplayRequest(jcmsContext, displayContext, 0L);
  request.setAttribute("EditPortal", PortalManager.PORTAL_MODE_ENABLE.equals(PortalManager.receiveAction(request, null, PortalManager.PORTAL_ACTION_MODE)));
  request.setAttribute("DALDATOR_STATTHISPAGE", "true");
  if (displayContext.getPortal() instanceof com.daldator.jcms.jportal.AbstractJPortal) {
    com.daldator.jcms.jportal.JPortalDisplayHandler jportalHandler = new com.daldator.jcms.jportal.JPortalDisplayHandler();
    jportalHandler.setPageContext(pageContext);
    jportalHandler.setJportal((com.daldator.jcms.jportal.AbstractJPortal) displayContext.getPortal());
    jportalHandler.addFrontEndDependencies();
  }
  Category displayedCategory = displayContext.getPublication() == null ? channel.getCategory(request.getParameter("id")) : null;
  Publication displayed = displayContext.getPublication() != null ? displayContext.getPublication() : (Publication) displayContext.getPortal();
  if (displayedCategory != null) {
    request.setAttribute("title", displayedCategory.getName(userLang));
  } else if (displayed != null) {
    request.setAttribute("title", displayed.getTitle(userLang));
  }
  List<Profiler.RequestProfiler> requestProfilers = new ArrayList<Profiler.RequestProfiler>();
  for (Profiler profiler : Profiler.getAllProfilers()) {
    Profiler.RequestProfiler requestProfiler = profiler.getRequestProfiler(request);
    if (requestProfiler != null) {
      requestProfiler.startMeasures();
      requestProfilers.add(requestProfiler);
    }
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<% javax.servlet.jsp.tagext.BodyContent portalOutput = pageContext.pushBody();
   if (displayContext.getPortal() != null) { %>
<daldator:include pub="<%= (Publication) displayContext.getPortal() %>"/>
<% } else if (displayContext.getPublication() != null) { %>
<daldator:include pub="<%= displayContext.getPublication() %>"/>
<% }
   pageContext.popBody();
   out.print(portalOutput.getString());
   for (Profiler.RequestProfiler requestProfiler : requestProfilers) {
     requestProfiler.endMeasures(portalOutput.getString().length());
   }
   if (displayedCategory != null) {
     Set<Category> children = new TreeSet<Category>(Category.getOrderComparator(userLang));
     children.addAll(Category.getReadableCatSet(displayedCategory.getChildrenSet(), loggedMember));
     Set<Publication> publications = new TreeSet<Publication>(Publication.getTitleComparator(userLang));
     for (Publication publication : displayedCategory.getPublicationSet(Publication.class, loggedMember)) {
       if (!(publication instanceof PortalElement)) {
         publications.add(publication);
       }
     } %>
<div class="category-display">
<h2><%= HttpUtil.encodeForHTML(displayedCategory.getName(userLang)) %></h2>
<ul class="category-children">
<% for (Category child : children) { %>
  <li><a href="<%= HttpUtil.encodeForHTMLAttribute(child.getDisplayUrl(userLocale)) %>"><%= HttpUtil.encodeForHTML(child.getName(userLang)) %></a></li>
<% } %>
</ul>
<ul class="category-publications">
<% for (Publication publication : publications) { %>
  <li><a href="<%= HttpUtil.encodeForHTMLAttribute(publication.getDisplayUrl(userLocale)) %>"><%= HttpUtil.encodeForHTML(publication.getTitle(userLang)) %></a></li>
<% } %>
</ul>
<% if (children.isEmpty() && publications.isEmpty()) { %><p><%= JcmsUtil.glp(userLang, "ui.com.lbl.no-result") %></p><% } %>
</div>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
