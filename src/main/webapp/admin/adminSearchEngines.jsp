<%--
  The search engines of publications, categories and members (AdminSearchEnginesHandler: action,
  one of all, reindexLucenePubSE, optimizeLucenePubSE, reindexLuceneCatSE, optimizeLuceneCatSE,
  reindexLuceneMbrSE, optimizeLuceneMbrSE, populateSpellSuggest): the state of each, its reindex
  and its optimization, which run in the background.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.search.AdminSearchEnginesHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Object[][] engines = {
    { "Pub", channel.getQueryManager().getPublicationSearchEngine() },
    { "Cat", channel.getQueryManager().getCategorySearchEngine() },
    { "Mbr", channel.getMemberSearchEngine() },
  };
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.adminSearchEngines") %></h1>
<table>
<% for (Object[] engine : engines) {
     if (!(engine[1] instanceof com.daldator.jcms.search.LuceneDataSearchEngine)) { continue; }
     com.daldator.jcms.search.LuceneDataSearchEngine lucene = (com.daldator.jcms.search.LuceneDataSearchEngine) engine[1]; %>
<tr class="engine"><th><%= JcmsUtil.glp(userLang, "ui.adm.search-engines." + engine[0]) %></th>
  <td class="state"><%= JcmsUtil.glp(userLang, lucene.isOperationRunning() ? "ui.adm.search-engines.running" : "ui.adm.search-engines.idle") %></td>
  <td><%= JcmsUtil.glp(userLang, "ui.adm.search-engines.last-reindex") %> <%= lucene.getLastReindexDateSinceRestart() == null ? "-" : lucene.getLastReindexDateSinceRestart() + " (" + lucene.getLastReindexDuration() + " ms)" %></td>
  <td><form method="post" action="admin/adminSearchEngines.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <button type="submit" name="action" value="reindexLucene<%= engine[0] %>SE"><%= JcmsUtil.glp(userLang, "ui.adm.search-engines.reindex") %></button>
    <button type="submit" name="action" value="optimizeLucene<%= engine[0] %>SE"><%= JcmsUtil.glp(userLang, "ui.adm.search-engines.optimize") %></button>
  </form></td></tr>
<% } %>
</table>
<form method="post" action="admin/adminSearchEngines.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <button type="submit" name="action" value="all"><%= JcmsUtil.glp(userLang, "ui.adm.search-engines.all") %></button>
  <button type="submit" name="action" value="populateSpellSuggest"><%= JcmsUtil.glp(userLang, "ui.adm.search-engines.spell") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
