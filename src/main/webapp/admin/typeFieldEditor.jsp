<%--
  The editor of a field of a type (TypeEditorHandler: type, pos the field, none for a new one):
  its labels (one per language), its editor for a new field, required and searchable; adds or
  updates it (opAdd, opUpdate), then the handler sends back to the type editor.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.TypeEditorHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String type = formHandler.getTypeName();
  org.jdom.Element field = formHandler.getFieldElt();
  Map labels = field == null ? new HashMap() : formHandler.getFieldLabelMap();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getTypeLabel(), type)) %></h1>
<p><a href="admin/typeEditor.jsp?type=<%= type %>"><%= JcmsUtil.glp(userLang, "ui.adm.mn.typeEditor") %></a></p>
<form method="post" action="admin/typeFieldEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="type" value="<%= type %>">
<% if (field != null) { %>
  <input type="hidden" name="pos" value="<%= Util.toInt(request.getParameter("pos"), -1) %>">
<% } %>
<% for (String lang : channel.getLanguageList()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.label") %> (<%= lang %>)
    <input type="text" name="<%= field == null ? "newFieldLabels" : "fieldLabels" %>" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString((String) labels.get(lang), "")) %>"></label></p>
<% } %>
<% if (field == null) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.type-edit.lbl.editor") %> <select name="editor">
<% for (String editor : new String[] { "textfield", "textarea", "wysiwyg", "image", "url", "email", "date", "int", "long", "double", "boolean", "enumerate", "category", "member", "group", "document", "media" }) {
     if (formHandler.checkFieldEditorAvailability(editor)) { %>
    <option value="<%= editor %>"><%= editor %></option>
<% } } %>
  </select></label></p>
<% } else { %>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.type-edit.lbl.editor") %> <%= formHandler.getFieldEditor() %></p>
<% } %>
  <p><label><input type="checkbox" name="required" value="true"<%= field != null && formHandler.isFieldRequired() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.type-edit.lbl.required") %></label>
  <label><input type="checkbox" name="searchable" value="true"<%= field == null || formHandler.isFieldSearchable() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.type-edit.lbl.searchable") %></label></p>
  <button type="submit" name="<%= field == null ? "opAdd" : "opUpdate" %>" value="true"><%= JcmsUtil.glp(userLang, field == null ? "ui.com.btn.add" : "ui.com.btn.save") %></button>
  <button type="submit" name="opCancel" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.cancel") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
