<%--
  Solves the conflict between an imported publication (id) and its new import
  (ImportConflictHandler): the publication is marked as merged, or overridden by the import.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.mashup.ImportConflictHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Publication pub = formHandler.getPublication();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.import-conflict.show") %><%= pub == null ? "" : ": " + HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></h1>
<form method="post" action="work/importConflict.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.id") %> <input type="text" name="id" value="<%= pub == null ? "" : pub.getId() %>"></label></p>
  <button type="submit" name="opMarkAsMerged" value="true"><%= JcmsUtil.glp(userLang, "ui.work.import-conflict.merged") %></button>
  <button type="submit" name="opOverrideAndUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.work.import-conflict.update") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
