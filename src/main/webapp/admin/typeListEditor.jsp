<%--
  The types of publications (TypeListEditorHandler; rootClass picks content, portlet, form or
  user content types): a link to the editor of each, and to its properties; the creation of a type
  from its labels (one per language, typeLabels), its super type (superClass) and, for a form, the
  author of its answers (formAuthorId); the properties of the type named by name (opUpdate): its
  labels and whether it is audienced, its other properties sent back as they are, as the update
  writes every property it is sent; the save of the changes, with or without a restart, or their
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
  org.jdom.Element edited = null;
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= formHandler.getTitle() %></h1>
<p><% for (Class root : new Class[] { Content.class, com.daldator.jcms.portlet.PortalElement.class, Form.class, UserContent.class }) { %>
  <a href="admin/typeListEditor.jsp?rootClass=<%= root.getName() %>"><%= channel.getTypeLabel(root, userLang) %></a>
<% } %></p>
<ul>
<% for (org.jdom.Element typeElt : formHandler.getTypeSet(userLang)) { String name = typeElt.getAttributeValue("name");
     if (name.equals(request.getParameter("name"))) {
       edited = typeElt;
     } %>
  <li><a href="admin/typeEditor.jsp?type=<%= name %>"><%= HttpUtil.encodeForHTML(Util.getString(com.daldator.jcms.TypeUtil.getLabel(typeElt, userLang), name)) %></a>
    <a href="admin/typeListEditor.jsp?rootClass=<%= rootClass %>&amp;name=<%= name %>"><%= JcmsUtil.glp(userLang, "ui.adm.type-list.properties") %></a></li>
<% } %>
</ul>
<% if (edited != null) {
     boolean form = com.daldator.jcms.TypeUtil.isSubTypeOf(edited, Form.class);
     Map<String, String> labels = XmlUtil.getLangChildrenMap(edited, "label");
     Map<String, String> descriptions = XmlUtil.getLangChildrenMap(edited, "description"); %>
<form method="post" action="admin/typeListEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="rootClass" value="<%= rootClass %>">
  <input type="hidden" name="name" value="<%= edited.getAttributeValue("name") %>">
  <h2><%= JcmsUtil.glp(userLang, "ui.adm.type-list.properties") %>: <%= edited.getAttributeValue("name") %></h2>
<%   for (String lang : channel.getLanguageList()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %> (<%= lang %>) <input type="text" name="typeLabels" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(labels.get(lang), "")) %>"></label></p>
  <input type="hidden" name="typeDescriptions" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(descriptions.get(lang), "")) %>">
<%   }
     Map<String, String> hidden = new LinkedHashMap<String, String>();
     if (form) {
       for (String attr : new String[] { "formOneSubmit", "formNotify" }) {
         hidden.put(attr, "" + Util.toBoolean(edited.getAttributeValue(attr), false));
       }
       hidden.put("formAuthorId", edited.getAttributeValue("formAuthor"));
       hidden.put("formWorkspaceId", edited.getAttributeValue("formWorkspace"));
       String mode = Util.getString(edited.getAttributeValue("formRedirectMode"), "home");
       hidden.put("formRedirectMode", mode);
       if (Arrays.asList("url", "content", "category").contains(mode)) {
         hidden.put("formRedirect" + Util.recapitalize(mode), edited.getAttributeValue("formRedirectValue"));
       }
     } else { %>
  <p><label><input type="checkbox" name="audienced" value="true"<%= Util.toBoolean(edited.getAttributeValue("audienced"), false) ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.type-list.lbl.audienced") %></label></p>
<%     hidden.put("debatable", "" + Util.toBoolean(edited.getAttributeValue("debatable"), false));
       hidden.put("unitFieldEdition", "" + Util.toBoolean(edited.getAttributeValue("unitFieldEdition"), true));
       for (String attr : new String[] { "categoryTab", "readRightTab", "updateRightTab", "templateTab", "workflowTab", "advancedTab" }) {
         hidden.put(attr, "" + Util.toBoolean(edited.getAttributeValue(attr), true));
       }
     }
     for (String attr : new String[] { "abstract", "database", "revision", "hbm", "openRole" }) {
       hidden.put(attr, "" + Util.toBoolean(edited.getAttributeValue(attr), false));
     }
     hidden.put("tableName", edited.getAttributeValue("tableName"));
     hidden.put("superClass", edited.getAttributeValue("superclass"));
     hidden.put("customInterfaces", edited.getAttributeValue("interfaces"));
     hidden.put("customFormHandler", edited.getAttributeValue("customformhandler"));
     hidden.put("customSuperFormHandler", edited.getAttributeValue("formhandler"));
     for (Map.Entry<String, String> entry : hidden.entrySet()) { %>
  <input type="hidden" name="<%= entry.getKey() %>" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(entry.getValue(), "")) %>">
<%   }
     for (String[] ids : new String[][] { { "authGids", edited.getAttributeValue("authgroups") }, { "cids", edited.getAttributeValue("categories") } }) {
       for (String id : Util.split(Util.getString(ids[1], ""), "|")) { %>
  <input type="hidden" name="<%= ids[0] %>" value="<%= HttpUtil.encodeForHTMLAttribute(id) %>">
<%     }
     } %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<% } %>
<form method="post" action="admin/typeListEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="rootClass" value="<%= rootClass %>">
  <h2><%= JcmsUtil.glp(userLang, "ui.adm.type-list.new") %></h2>
<% for (String lang : channel.getLanguageList()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %> (<%= lang %>) <input type="text" name="typeLabels"></label></p>
<% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.type-list.lbl.superclass") %> <select name="superClass">
<% if (!formHandler.isPortletEditor()) { %>
    <option value="<%= rootClass %>"><%= channel.getTypeLabel(channel.getClass(rootClass), userLang) %></option>
<% }
   for (org.jdom.Element typeElt : formHandler.getTypeSet(userLang)) { String name = typeElt.getAttributeValue("name"); %>
    <option value="<%= name %>"><%= HttpUtil.encodeForHTML(Util.getString(com.daldator.jcms.TypeUtil.getLabel(typeElt, userLang), name)) %></option>
<% } %>
  </select></label></p>
<% if (formHandler.isFormEditor()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.type-list.lbl.form-author") %> <input type="text" name="formAuthorId" value="<%= loggedMember.getId() %>"></label></p>
<% } else if (formHandler.isUGCEditor()) { %>
  <input type="hidden" name="ugc" value="true">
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
