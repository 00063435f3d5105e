<%--
  Creation, update and deletion of a group (EditGroupHandler); also what the REST API forwards its
  group writes to. Parameters: id, name (one per language, the channel's first), description, order.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditGroupHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Group group = formHandler.getGroup();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, group == null ? "ui.adm.grp-edit.new" : "ui.adm.grp-edit.edit") %></h1>
<form method="post" action="admin/editGroup.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (group != null) { %><input type="hidden" name="id" value="<%= group.getId() %>"><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %>
    <input type="text" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableName(), true) %>"></label>
    <% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %>
    <input type="text" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableName(lang), true) %>"><% } %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %>
    <textarea name="description"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription())) %></textarea></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.grp-edit.order") %>
    <input type="number" name="order" value="<%= formHandler.getAvailableOrder() %>"></label></p>
  <% if (group == null) { %>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
  <% } else { %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <% } %>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
