<%--
  The display of a query portlet (PortletQueryForeach): its first publications, then the results
  of its queries that the member may read, in its order, without the first skipped ones and up to
  its maximum (0: no maximum), as links to their display; with its pager shown (showPager other
  than "No"), all of them, a page of its maximum at a time, with the pager below. The pager's
  parameters are portal actions of the portlet (PortalAction_<id>_start...): the portal display
  keeps them in the session and refreshes the portlet's cache.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.handler.QueryHandler, com.daldator.jcms.comparator.ComparatorManager, com.daldator.jcms.portlet.PortalManager, generated.PortletQueryForeach" %><%
  PortletQueryForeach box = (PortletQueryForeach) request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
  Set<Publication> results = new LinkedHashSet<Publication>();
  if (box.getFirstPublications() != null) {
    for (Publication pub : box.getFirstPublications()) {
      if (pub != null && pub.canBeReadBy(loggedMember) && pub.isInVisibleState()) {
        results.add(pub);
      }
    }
  }
  if (box.getQueries() != null) {
    for (String query : box.getQueries()) {
      QueryHandler qh = new QueryHandler(query);
      qh.setLoggedMember(loggedMember);
      qh.setSearchInDB(box.getSearchInDB());
      if (Util.notEmpty(box.getOrderBy())) {
        results.addAll(qh.getResultSet().getAsSortedSet(ComparatorManager.getComparator(Publication.class, box.getOrderBy())));
      } else {
        results.addAll(qh.getResultSet().getAsSortedSet());
      }
    }
  }
  List<Publication> shown = new ArrayList<Publication>(results);
  shown = shown.subList(Math.min(Math.max(box.getSkipFirstResults(), 0), shown.size()), shown.size());
  boolean showPager = Util.notEmpty(box.getShowPager()) && !"No".equals(box.getShowPager());
  int resultCount = shown.size();
%><daldator:pager name="portletPager" declare="true" action="init" paramPrefix='<%= PortalManager.getActionParam(box, "") %>' pageSize="<%= box.getMaxResults() %>" size="<%= resultCount %>"/><%
  if (showPager) {
    shown = shown.subList(portletPager.getStart(), portletPager.getStart() + portletPager.getPageItemsNbr());
  } else if (box.getMaxResults() > 0 && shown.size() > box.getMaxResults()) {
    shown = shown.subList(0, box.getMaxResults());
  }
%><ul class="portlet-query-foreach">
<% for (Publication pub : shown) { %>
  <li><a href="<%= HttpUtil.encodeForHTMLAttribute(pub.getDisplayUrl(userLocale)) %>"><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></a></li>
<% } %>
</ul>
<% if (shown.isEmpty()) { %><p><%= JcmsUtil.glp(userLang, "ui.com.lbl.no-result") %></p><% } %>
<% if (showPager && resultCount > 0) { %><daldator:pager name="portletPager" action="display"/><% } %>
