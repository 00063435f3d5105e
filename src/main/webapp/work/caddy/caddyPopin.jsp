<%--
  Adds data to the member's caddy or removes it (CaddyPopinHandler: cadId, cadIds, cadAction,
  the cad*QueryString of the data to find), then shows what the caddy holds, with its managers (that
  of the categories for a member who can edit categories).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.caddy.Caddy" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.caddy.CaddyPopinHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
  formHandler.validate();
  Caddy caddy = Caddy.getCaddy(request);
  String[][] managers = {
    { "publication", "ui.com.lbl.publications", String.valueOf(caddy.getPublicationListSize()) },
    { "category", "ui.com.lbl.categories", String.valueOf(caddy.getCategoryListSize()) },
    { "workspace", "ui.com.lbl.workspaces", String.valueOf(caddy.getWorkspaceListSize()) },
    { "group", "ui.com.lbl.groups", String.valueOf(caddy.getGroupListSize()) },
    { "member", "ui.com.lbl.members", String.valueOf(caddy.getMemberListSize()) },
    { "dbmember", "ui.com.lbl.dbmembers", String.valueOf(caddy.getDBMemberListSize()) } };
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.caddy.title") %> (<%= formHandler.getCaddyTotalCount() %>)</h1>
<ul>
<% for (String[] manager : managers) {
     if ("category".equals(manager[0]) && !loggedMember.canEditCategories()) {
       continue;
     } %>
  <li><a href="work/caddy/<%= manager[0] %>CaddyManager.jsp"><%= JcmsUtil.glp(userLang, manager[1]) %></a> (<%= manager[2] %>)</li>
<% } %>
</ul>
<ul>
<% for (Publication pub : caddy.getPublicationList()) { %>
  <li><a href="<%= pub.getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></a>
    <a href="work/caddy/caddyPopin.jsp?cadId=<%= pub.getId() %>&amp;cadAction=remove"><%= JcmsUtil.glp(userLang, "ui.com.alt.remove-caddy") %></a></li>
<% } %>
</ul>
<p><a href="work/caddy/printCaddy.jsp?jsp=work/caddy/printCaddy.jsp"><%= JcmsUtil.glp(userLang, "ui.com.alt.print") %></a>
  <a href="work/caddy/caddyPopin.jsp?cadAction=clear"><%= JcmsUtil.glp(userLang, "ui.com.btn.clear") %></a></p>
<%@ include file="/jcore/doFooter.jsp" %>
