<%--
  The types of publications (TypeListEditorHandler; rootClass picks content, portlet, form or
  user content types): a link to the editor of each, the creation of a type from its labels (one
  per language, typeLabels), and the save of the changes, with or without a restart, or their
  revert.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.TypeListEditorHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String rootClass = formHandler.getRootClassName();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= formHandler.getTitle() %></h1>
<p><% for (Class root : new Class[] { Content.class, com.daldator.jcms.portlet.PortalElement.class, Form.class, UserContent.class }) { %>
  <a href="admin/typeListEditor.jsp?rootClass=<%= root.getName() %>"><%= channel.getTypeLabel(root, userLang) %></a>
<% } %></p>
<ul>
<% for (org.jdom.Element typeElt : formHandler.getTypeSet(userLang)) { String name = typeElt.getAttributeValue("name"); %>
  <li><a href="admin/typeEditor.jsp?type=<%= name %>"><%= HttpUtil.encodeForHTML(Util.getString(com.daldator.jcms.TypeUtil.getLabel(typeElt, userLang), name)) %></a></li>
<% } %>
</ul>
<form method="post" action="admin/typeListEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="rootClass" value="<%= rootClass %>">
  <h2><%= JcmsUtil.glp(userLang, "ui.adm.type-list.new") %></h2>
<% for (String lang : channel.getLanguageList()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %> (<%= lang %>) <input type="text" name="typeLabels"></label></p>
<% } %>
  <button type="submit" name="opAdd" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
</form>
<form method="post" action="admin/typeListEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="rootClass" value="<%= rootClass %>">
  <% if (formHandler.isModified()) { %><p class="modified"><%= JcmsUtil.glp(userLang, formHandler.isRestartNeeded() ? "ui.adm.type-list.restart-needed" : "ui.adm.type-list.modified") %></p><% } %>
  <button type="submit" name="opSave" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opSaveAndRestart" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.type-list.save-restart") %></button>
  <button type="submit" name="opRevert" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.type-list.revert") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
