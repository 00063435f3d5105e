<%--
  The publications whose title matches a text (parameter autocomplete), offered when a wiki text
  links to a publication: each with its id, as a wiki link takes it.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.handler.QueryHandler" %><%
  String wikiText = Util.getString(request.getParameter("autocomplete"), "");
  Set<Publication> found = Collections.emptySet();
  if (Util.notEmpty(wikiText)) {
    QueryHandler qh = new QueryHandler();
    qh.setLoggedMember(loggedMember);
    qh.setText(wikiText);
    qh.setCheckPstatus(true);
    qh.setSearchedFields(new String[] { "title" });
    found = qh.getResultSet().getAsSortedSet();
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<ul class="ac-wiki">
<% for (Publication pub : found) { %>
  <li data-id="<%= pub.getId() %>"><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %> (<%= pub.getId() %>)</li>
<% } %>
</ul>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
