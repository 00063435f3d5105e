<%--
  The extraction of the language properties of the data of the caddy (ProcessL10nHandler:
  opProcess): the categories, publications, workspaces and groups in the caddy, and the properties
  produced for them.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.l10n.ProcessL10nHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  // The handler answers true for a display without processing too
  if (formHandler.validate() && request.getAttribute("redirect") != null) {
    return;
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.processL10n") %></h1>
<ul>
<% for (Map.Entry<String, List<? extends Data>> entry : formHandler.getCaddyContent().entrySet()) { %>
  <li><%= entry.getKey() %>: <%= entry.getValue().size() %></li>
<% } %>
</ul>
<form method="post" action="admin/processL10n.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <button type="submit" name="opProcess" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.l10n.process") %></button>
</form>
<pre><%= HttpUtil.encodeForHTML(formHandler.getProcessedProperties()) %></pre>
<pre><%= HttpUtil.encodeForHTML(formHandler.getProcessedEnProperties()) %></pre>
<pre><%= HttpUtil.encodeForHTML(formHandler.getProcessedFrProperties()) %></pre>
<%@ include file="/admin/doAdminFooter.jsp" %>
