<%--
  The cache of the site (CacheManagerHandler): its entries, the removal of one (id, opClear), of
  all (opClearAll) or of the entries of the sessions (opClearSession).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.CacheManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  CacheManager cacheManager = channel.getCacheManager();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.cacheManager") %></h1>
<p class="cache-size"><%= JcmsUtil.glp(userLang, "ui.adm.cache.size", cacheManager.getSize()) %></p>
<form method="post" action="admin/cacheManager.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <button type="submit" name="opClearAll" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.cache.clear-all") %></button>
  <button type="submit" name="opClearSession" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.cache.clear-session") %></button>
</form>
<table>
<% for (CacheManager.CacheEntry entry : cacheManager.getCacheEntries()) { %>
<tr><td><%= HttpUtil.encodeForHTML(entry.getId()) %></td><td><%= entry.getContentSize() %></td><td><%= entry.getDate() %></td>
  <td><form method="post" action="admin/cacheManager.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="id" value="<%= HttpUtil.encodeForHTMLAttribute(entry.getId()) %>">
    <button type="submit" name="opClear" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.remove") %></button>
  </form></td></tr>
<% } %>
</table>
<%@ include file="/admin/doAdminFooter.jsp" %>
