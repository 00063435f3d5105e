<%--
  The load of the data of an older version's export file into the database
  (LoadJcms5DataHandler: file, performLoad); its report is shown as the handler's message.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.db.LoadJcms5DataHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.loadJcms5Data") %></h1>
<form method="post" action="admin/loadJcms5Data.jsp" enctype="multipart/form-data">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><input type="file" name="file"></p>
  <button type="submit" name="performLoad" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.jcms5-loader.load") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
