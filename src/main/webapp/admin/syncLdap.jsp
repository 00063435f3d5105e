<%--
  Synchronizes members with the LDAP directory (ldap.SyncLdapHandler: id a member, gid a group,
  ldapGid an LDAP group, or all members; or imports all the directory's members). The handler
  sends back to the member list.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.ldap.SyncLdapHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.syncLdap") %></h1>
<form method="post" action="admin/syncLdap.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.member") %> <input type="text" name="id" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("id"), "")) %>"></label>
  <button type="submit" name="opSyncOne" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.sync-ldap.one") %></button></p>
</form>
<form method="post" action="admin/syncLdap.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.group") %> <input type="text" name="gid" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("gid"), "")) %>"></label>
  <button type="submit" name="opSyncGroup" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.sync-ldap.group") %></button></p>
</form>
<form method="post" action="admin/syncLdap.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.group") %> <input type="text" name="ldapGid" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("ldapGid"), "")) %>"></label>
  <button type="submit" name="opSyncLdapGroup" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.sync-ldap.ldap-group") %></button></p>
</form>
<form method="post" action="admin/syncLdap.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <button type="submit" name="opSyncAll" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.sync-ldap.all") %></button>
  <button type="submit" name="opImportAll" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.sync-ldap.import-all") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
