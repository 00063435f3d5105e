<%--
  The import of a text file of categories, one a line, indented by level, under a parent category
  (ImportCatListHandler: pid, file, performImport).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.ImportCatListHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  formHandler.doUpload(request);
  Category parent = channel.getCategory(Util.getString(formHandler.getPid(), channel.getRootCategory().getId()));
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.importCatList") %></h1>
<% if (formHandler.isPerformed()) { %>
<p class="imported"><%= JcmsUtil.glp(userLang, "ui.work.cat-imp.msg.done") %></p>
<% } %>
<form method="post" action="admin/importCatList.jsp" enctype="multipart/form-data">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.parent") %> <input type="text" name="pid" value="<%= parent == null ? "" : parent.getId() %>"></label></p>
  <p><input type="file" name="file"></p>
  <button type="submit" name="performImport" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.cat-list.import") %></button>
</form>
<% if (parent != null) { %>
<ul>
<% for (Category child : parent.getChildrenSet()) { %><li><%= HttpUtil.encodeForHTML(child.getName(userLang)) %></li><% } %>
</ul>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
