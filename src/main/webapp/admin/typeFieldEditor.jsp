<%--
  The editor of a field of a type (TypeEditorHandler: type, pos the field, none for a new one):
  its labels (one per language); for a new field its editor, the root category of a category field
  (cid) and the chooser of a choice field (enumChooser); for a field its Java name and, for a choice
  field, its labels (one list per language) and values, "|" between two; required and searchable.
  The other settings of a field are sent back as they are, as the update writes every setting it
  is sent. Adds or updates it (opAdd, opUpdate), then the handler sends back to the type editor.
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
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.type-edit.lbl.category-root") %> <input type="text" name="cid"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.type-edit.lbl.enum-chooser") %> <select name="enumChooser">
    <option value="listbox">listbox</option>
    <option value="checkbox">checkbox</option>
  </select></label></p>
<% } else { %>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.type-edit.lbl.editor") %> <%= formHandler.getFieldEditor() %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.type-edit.fld.lbl.j-name") %> <input type="text" name="name" value="<%= formHandler.getFieldName() %>"></label></p>
<%   if (formHandler.isFieldEnumerate()) {
       for (String lang : channel.getLanguageList()) {
         String labelList = Util.getString(field.getAttributeValue("labelList_" + lang), lang.equals(channel.getLanguage()) ? field.getAttributeValue("labelList") : ""); %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.type-edit.lbl.label-list") %> (<%= lang %>) <input type="text" name="labelList" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(labelList, "")) %>"></label></p>
<%     } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.type-edit.lbl.value-list") %> <input type="text" name="valueList" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(field.getAttributeValue("valueList"), "")) %>"></label></p>
<%   }
     // The settings that the page does not edit, as they are: attributes named as the handler's properties
     for (String attr : new String[] { "ml", "compactDisplay", "hidden", "descriptionType", "default", "tab", "tabGroup", "abstract", "truncate",
         "html", "checkHtml", "wiki", "wysiwygConfigurationId", "size", "rows", "cols", "inline", "pattern", "path", "openWindow", "resize",
         "resizeWidth", "resizeHeight", "decimals", "unit", "unitPos", "dateFormat", "dateOnly", "superTypes", "parent", "dataSource", "maxRows" }) {
       if (field.getAttributeValue(attr) != null) { %>
  <input type="hidden" name="<%= attr %>" value="<%= HttpUtil.encodeForHTMLAttribute(field.getAttributeValue(attr)) %>">
<%     }
     }
     if (field.getAttributeValue("dataimage") != null) { %>
  <input type="hidden" name="dataImage" value="<%= field.getAttributeValue("dataimage") %>">
<%   }
     for (String mediaType : formHandler.getMediaTypes()) { %>
  <input type="hidden" name="mediaType" value="<%= HttpUtil.encodeForHTMLAttribute(mediaType) %>">
<%   } %>
  <input type="hidden" name="quantity" value="<%= formHandler.isFieldTypeArray() ? "array" : formHandler.isFieldTypeList() ? "list" : formHandler.isFieldTypeSet() ? "set" : "scalar" %>">
<%   Map[] maps = { formHandler.getFieldDescriptionMap(), formHandler.getFieldDefaultTextMap(), formHandler.getFieldOnLabelMap(), formHandler.getFieldOffLabelMap() };
     String[] names = { "fieldDescriptions", "defaultTexts", "onLabels", "offLabels" };
     for (int i = 0; i < names.length; i++) {
       for (String lang : Util.isEmpty(maps[i]) ? new ArrayList<String>() : channel.getLanguageList()) { %>
  <input type="hidden" name="<%= names[i] %>" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString((String) maps[i].get(lang), "")) %>">
<%     }
     }
   } %>
  <p><label><input type="checkbox" name="required" value="true"<%= field != null && formHandler.isFieldRequired() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.type-edit.lbl.required") %></label>
  <label><input type="checkbox" name="searchable" value="true"<%= field == null || formHandler.isFieldSearchable() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.type-edit.lbl.searchable") %></label></p>
  <button type="submit" name="<%= field == null ? "opAdd" : "opUpdate" %>" value="true"><%= JcmsUtil.glp(userLang, field == null ? "ui.com.btn.add" : "ui.com.btn.save") %></button>
  <button type="submit" name="opCancel" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.cancel") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
