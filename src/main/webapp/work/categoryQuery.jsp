<%--
  The search of the categories (CategoryQueryHandler): the categories that the logged member may
  use whose name holds the text (parameter text), under the roots of rootCids, with pages
  (start, pageSize); each with its editor.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.handler.CategoryQueryHandler, com.daldator.jcms.db.PageResult" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.CategoryQueryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  PageResult<Category> result = formHandler.getPageResult();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.cat-query.title") %></h1>
<form method="get" action="work/categoryQuery.jsp">
  <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getText(), "")) %>">
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<p><%= JcmsUtil.glp(userLang, "ui.work.cat-query.count", result.getTotalSize()) %></p>
<ul>
<% for (Category category : result.getResultList()) { %>
  <li><a href="work/editCat.jsp?id=<%= category.getId() %>"><%= HttpUtil.encodeForHTML(category.getName(userLang)) %></a></li>
<% } %>
</ul>
<% if (result.getTotalSize() > formHandler.getStart() + formHandler.getPageSize() && !formHandler.isPagerAll()) { %>
<p><a href="work/categoryQuery.jsp?text=<%= ServletUtil.encodeURL(Util.getString(formHandler.getText(), "")) %>&amp;start=<%= formHandler.getStart() + formHandler.getPageSize() %>"><%= JcmsUtil.glp(userLang, "alert-app.more") %></a></p>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
