<%--
  The upgrade manager (UpgradeManagerHandler): the signature of this site (opSign, kept in
  WEB-INF/data/signature), the list of the signatures with their deletion (signFile, opDelete), and
  the differences between two or three of them (base, source, target, opDiff).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.UpgradeManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  java.io.File[] signatures = new java.io.File(channel.getDataPath("signature")).listFiles();
  Map upgradeInfo = (Map) session.getAttribute("upgradeInfo");
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.upgradeMgr") %></h1>
<form method="post" action="admin/deploy/upgradeMgr.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <button type="submit" name="opSign" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.um.sign") %></button>
</form>
<ul>
<% for (java.io.File file : signatures == null ? new java.io.File[0] : signatures) { %>
  <li class="signature"><%= HttpUtil.encodeForHTML(file.getName()) %>
  <form method="post" action="admin/deploy/upgradeMgr.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="signFile" value="<%= HttpUtil.encodeForHTMLAttribute(file.getAbsolutePath()) %>">
    <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  </form></li>
<% } %>
</ul>
<form method="post" action="admin/deploy/upgradeMgr.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
<% for (String role : new String[] { "base", "source", "target" }) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.um." + role) %> <select name="<%= role %>"><option value=""></option>
<% for (java.io.File file : signatures == null ? new java.io.File[0] : signatures) { %><option value="<%= HttpUtil.encodeForHTMLAttribute(file.getAbsolutePath()) %>"><%= HttpUtil.encodeForHTML(file.getName()) %></option><% } %>
  </select></label></p>
<% } %>
  <button type="submit" name="opDiff" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.um.diff") %></button>
</form>
<% if (upgradeInfo != null) { Collection diff = (Collection) (upgradeInfo.get("diff3Set") != null ? upgradeInfo.get("diff3Set") : upgradeInfo.get("diffSet")); %>
<ul class="diff">
<% for (Object entry : diff == null ? new ArrayList() : diff) { %><li><%= HttpUtil.encodeForHTML(String.valueOf(entry)) %></li><% } %>
</ul>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
