<%--
  Included by the search pages (front/query.jsp, queryApp.jsp, webPageQuery.jsp): the search form
  (text, types, workspace, and the chooser's targetInput and targetLabel when given) posting to
  the including page (its path in queryAction) and the publications that the page's QueryHandler
  (formHandler) finds.
--%><h1><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %></h1>
<form method="get" action="<%= queryAction %>">
  <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("text"), "")) %>">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.type") %> <input type="text" name="types" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("types"), "")) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="wrkspc" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("wrkspc"), "")) %>"></label>
  <% for (String targetParam : new String[] { "targetInput", "targetLabel" }) { if (request.getParameter(targetParam) != null) { %>
  <input type="hidden" name="<%= targetParam %>" value="<%= HttpUtil.encodeForHTMLAttribute(request.getParameter(targetParam)) %>">
  <% } } %>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<% QueryResultSet results = formHandler.getResultSet(); %>
<p><%= JcmsUtil.glp(userLang, "ui.com.lbl.results", String.valueOf(results.getResultSize())) %></p>
<ul>
<% for (Publication resultPub : results) { %>
  <li><a href="<%= resultPub.getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(resultPub.getTitle(userLang)) %></a></li>
<% } %>
</ul>
