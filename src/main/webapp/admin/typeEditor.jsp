<%--
  The editor of a type (TypeEditorHandler: type): its fields, each with the links to edit it
  (admin/typeFieldEditor.jsp), to move it and to delete it (pos, opFieldUp, opFieldDown, opDelete);
  the links to its properties (admin/typeListEditor.jsp), to add a field and, for a form, to its
  form and its answers once written; the save of the changes to the type's XML, their revert, and the
  restart that applies them (admin/restart.jsp).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.TypeEditorHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String type = formHandler.getTypeName();
  List<org.jdom.Element> fields = formHandler.getTypeElt().getChild("fields").getChildren("field");
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getTypeLabel(), type)) %></h1>
<p><a href="admin/typeListEditor.jsp?rootClass=<%= formHandler.getRootClassName() %>"><%= JcmsUtil.glp(userLang, "ui.adm.mn.typeListEditor") %></a>
 | <a href="admin/typeListEditor.jsp?rootClass=<%= formHandler.getRootClassName() %>&amp;name=<%= type %>"><%= JcmsUtil.glp(userLang, "ui.adm.type-list.properties") %></a>
 | <a href="admin/typeFieldEditor.jsp?type=<%= type %>"><%= JcmsUtil.glp(userLang, "ui.adm.type-edit.add-field") %></a>
<% if (formHandler.isFormEditor() && new java.io.File(channel.getRealPath("types/" + type + "/do" + type + "Report.jsp")).exists()) { %>
 | <a href="types/<%= type %>/editForm<%= type %>.jsp"><%= JcmsUtil.glp(userLang, "ui.adm.type-edit.form") %></a>
 | <a href="types/<%= type %>/do<%= type %>Report.jsp"><%= JcmsUtil.glp(userLang, "ui.adm.type-edit.report") %></a>
<% } %></p>
<table>
<% for (int pos = 0; pos < fields.size(); pos++) { org.jdom.Element field = fields.get(pos); %>
<tr>
  <td><a href="admin/typeFieldEditor.jsp?type=<%= type %>&amp;pos=<%= pos %>"><%= HttpUtil.encodeForHTML(Util.getString(XmlUtil.getLangChildText(field, "label", userLang, channel.getLanguage()), field.getAttributeValue("name"))) %></a></td>
  <td><%= field.getAttributeValue("name") %></td>
  <td><%= Util.getString(field.getAttributeValue("editor"), "") %></td>
  <td><form method="post" action="admin/typeEditor.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="type" value="<%= type %>">
    <input type="hidden" name="pos" value="<%= pos %>">
    <button type="submit" name="opFieldUp" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.up") %></button>
    <button type="submit" name="opFieldDown" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.down") %></button>
    <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  </form></td>
</tr>
<% } %>
</table>
<form method="post" action="admin/typeEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="type" value="<%= type %>">
  <% if (formHandler.isModified()) { %><p class="modified"><%= JcmsUtil.glp(userLang, formHandler.isRestartNeeded() ? "ui.adm.type-list.restart-needed" : "ui.adm.type-list.modified") %></p><% } %>
  <button type="submit" name="opSave" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opRevert" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.type-list.revert") %></button>
  <button type="submit" name="opRestart" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.mn.restart") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
