<%--
  The category cleaner (CategoryCleanerHandler): the clusters of categories with similar names
  under a root (categoryRootId, similarity in percent, similarityAlgorithm, opCompute), the merge of
  the chosen categories of a cluster under a new name (clusterId, cids, newName, opMerge) or the
  dismissal of a cluster (clusterId, opRemove).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.categorycleaner.CategoryCleanerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    if (request.getAttribute("redirect") == null) {
      response.sendRedirect(ServletUtil.getBaseUrl(request) + formHandler.getRedirect());
    }
    return;
  }
  Category root = formHandler.getCategoryRoot();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.categoryCleaner") %></h1>
<form method="post" action="admin/tools/categoryCleaner/categoryCleaner.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.category") %> <input type="text" name="categoryRootId" value="<%= root == null ? channel.getRootCategory().getId() : root.getId() %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.adm.cat-cleaner.similarity") %> <input type="text" name="similarity" value="<%= formHandler.getAvailableSimilarity() %>"></label>
  <select name="similarityAlgorithm">
<% for (String algorithm : formHandler.getSimilarityAlgorithmNames()) { %><option value="<%= algorithm %>"<%= algorithm.equals(formHandler.getAvailableSimilarityAlgorithm()) ? " selected" : "" %>><%= algorithm %></option><% } %>
  </select>
  <button type="submit" name="opCompute" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.cat-cleaner.compute") %></button>
</form>
<% for (Map.Entry<String, Set<Category>> cluster : formHandler.getClusterMap() == null ? new HashMap<String, Set<Category>>().entrySet() : formHandler.getClusterMap().entrySet()) { %>
<form method="post" action="admin/tools/categoryCleaner/categoryCleaner.jsp" class="cluster">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="categoryRootId" value="<%= root == null ? "" : root.getId() %>">
  <input type="hidden" name="clusterId" value="<%= HttpUtil.encodeForHTMLAttribute(cluster.getKey()) %>">
<% for (Category cat : cluster.getValue()) { %>
  <label><input type="checkbox" name="cids" value="<%= cat.getId() %>" checked> <%= HttpUtil.encodeForHTML(cat.getName(userLang)) %></label>
<% } %>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %> <input type="text" name="newName" value="<%= HttpUtil.encodeForHTMLAttribute(cluster.getValue().iterator().next().getName()) %>"></label>
  <button type="submit" name="opMerge" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.cat-cleaner.merge") %></button>
  <button type="submit" name="opRemove" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.remove") %></button>
</form>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
