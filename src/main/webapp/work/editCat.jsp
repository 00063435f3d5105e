<%--
  Creation, update and deletion of a category (EditCatHandler); also what the REST API forwards
  its category writes to. Parameters: id (the category), pid (its parent), name, description.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditCatHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Category category = formHandler.getCategory();
  Category parent = formHandler.getAvailableParent();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, category == null ? "ui.work.cat.new" : "ui.work.cat.edit") %></h1>
<form method="post" action="work/editCat.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (category != null) { %><input type="hidden" name="id" value="<%= category.getId() %>"><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.parent") %>
    <input type="text" name="pid" value="<%= parent == null ? "" : parent.getId() %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %>
    <input type="text" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableName()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %>
    <textarea name="description"><%= HttpUtil.encodeForHTML(formHandler.getAvailableDescription()) %></textarea></label></p>
  <% if (category == null) { %>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
  <% } else { %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <% } %>
</form>
<% if (parent != null) { %>
<ul>
<% for (Category child : parent.getChildrenSet()) { %>
  <li><a href="work/editCat.jsp?id=<%= child.getId() %>"><%= HttpUtil.encodeForHTML(child.getName(userLang)) %></a></li>
<% } %>
</ul>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
