<%--
  Finds a data by its id, URL or file path (EditDataIdHandler: dataId) and inspects it
  (opInspect: its class, dates, author and referrers), or goes to its edition (opEdit), its display
  (opDisplay) or its XML export (opXml): the handler names the page in "modal.redirect".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditDataIdHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    String modalRedirect = (String) request.getAttribute("modal.redirect");
    if (modalRedirect != null && request.getAttribute("redirect") == null) {
      response.sendRedirect(modalRedirect.startsWith("http") ? modalRedirect : ServletUtil.getBaseUrl(request) + modalRedirect);
    }
    return;
  }
  Data data = formHandler.getAvailableData();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.editDataId") %></h1>
<form method="post" action="admin/editDataId.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.edit-data.id") %> <input type="text" name="dataId" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableDataId(), "")) %>"></label></p>
  <button type="submit" name="opInspect" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.edit-data.inspect") %></button>
  <button type="submit" name="opEdit" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.edit") %></button>
  <button type="submit" name="opDisplay" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.edit-data.display") %></button>
  <button type="submit" name="opXml" value="true">XML</button>
</form>
<% if (data != null && request.getParameter("opInspect") != null) { %>
<table class="data">
  <tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.id") %></th><td><%= data.getId() %></td></tr>
  <tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.type") %></th><td><%= data.getClass().getName() %></td></tr>
  <tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %></th><td><%= HttpUtil.encodeForHTML(data.getDataName(userLang)) %></td></tr>
  <tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.author") %></th><td><%= data.getAuthor() == null ? "" : HttpUtil.encodeForHTML(data.getAuthor().getFullName()) %></td></tr>
  <tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.cdate") %></th><td><%= data.getCdate() %></td></tr>
  <tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.mdate") %></th><td><%= data.getMdate() %></td></tr>
  <tr><th><%= JcmsUtil.glp(userLang, "ui.adm.edit-data.referrers") %></th><td>
<% for (Data referrer : formHandler.getReferrerSet()) { %><%= referrer.getId() %> <% } %></td></tr>
</table>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
