<%--
  The import manager (ImportManagerHandler): the import of data exported by another site from a
  URL, a file or a text (url, opImportUrl; file, opImportFile; text, opImportText), and the import
  sources, with their settings (sourceName, sourceUrl, sourceScheduleEnabled, sourceScheduleCron,
  sourceScheduleFreq, optionFiles, optionCategories, optionLocal, optionMilestone; opSaveSource),
  their import (sourceId, opImportSource, opFullImportSource) and deletion (opDeleteSource).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.mashup.ImportManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.importManager") %></h1>
<form method="post" action="admin/importManager.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <label>URL <input type="text" name="url"></label>
  <button type="submit" name="opImportUrl" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.import.import") %></button>
</form>
<form method="post" action="admin/importManager.jsp" enctype="multipart/form-data">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="file" name="file">
  <button type="submit" name="opImportFile" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.import.import") %></button>
</form>
<form method="post" action="admin/importManager.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <textarea name="text" rows="6" cols="80"></textarea>
  <button type="submit" name="opImportText" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.import.import") %></button>
</form>
<h2><%= JcmsUtil.glp(userLang, "ui.adm.import.sources") %></h2>
<ul>
<% for (com.daldator.jcms.mashup.ImportSource importSource : com.daldator.jcms.mashup.ImportManager.getInstance().getImportSourceMap().values()) { %>
  <li><%= HttpUtil.encodeForHTML(importSource.getName()) %> <%= HttpUtil.encodeForHTML(Util.getString(importSource.getUrl(), "")) %>
  <form method="post" action="admin/importManager.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="sourceId" value="<%= importSource.getId() %>">
    <button type="submit" name="opImportSource" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.import.import") %></button>
    <button type="submit" name="opFullImportSource" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.import.full-import") %></button>
    <button type="submit" name="opDeleteSource" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  </form></li>
<% } %>
</ul>
<form method="post" action="admin/importManager.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %> <input type="text" name="sourceName"></label>
  <label>URL <input type="text" name="sourceUrl"></label></p>
  <p><label><input type="checkbox" name="sourceScheduleEnabled" value="true"> <%= JcmsUtil.glp(userLang, "ui.adm.import.schedule") %></label>
  <input type="text" name="sourceScheduleCron"> <input type="text" name="sourceScheduleFreq"></p>
  <p><% for (String option : new String[] { "Files", "Categories", "Local", "Milestone" }) { %><label><input type="checkbox" name="option<%= option %>" value="true"> <%= JcmsUtil.glp(userLang, "ui.adm.import.option." + option) %></label> <% } %></p>
  <button type="submit" name="opSaveSource" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
