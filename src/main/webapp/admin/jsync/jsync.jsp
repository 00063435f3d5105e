<%--
  The replication of the site (JSyncManagerHandler): the state of this replica, its leader and
  the other replicas; joining or leaving the group, updating from the leader or the group, removing
  a replica (opJoin, opDisjoin, opUpdateLeader, opUpdateGroup, urid and opRemoveReplica); the log of
  the last hours (duration, opRefreshLog).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.JSyncManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  com.daldator.jstore.jsync.JSyncReplica replica = formHandler.getReplica();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.jsync") %></h1>
<% if (replica == null) { %>
<p class="status"><%= JcmsUtil.glp(userLang, "ui.adm.jsync.disabled") %></p>
<% } else { %>
<table class="status">
  <tr><th><%= JcmsUtil.glp(userLang, "ui.adm.jsync.status") %></th><td class="replica-status"><%= HttpUtil.encodeForHTML(String.valueOf(formHandler.getReplicaStatus())) %></td></tr>
  <tr><th>URID</th><td><%= HttpUtil.encodeForHTML(replica.getUrid()) %></td></tr>
  <tr><th><%= JcmsUtil.glp(userLang, "ui.adm.jsync.leader") %></th><td><%= replica.isLeader() ? JcmsUtil.glp(userLang, "ui.adm.jsync.this-replica") : HttpUtil.encodeForHTML(Util.getString(formHandler.getLeaderUrl(), "")) %></td></tr>
<% for (Object info : replica.getReplicaMap().values()) { com.daldator.jstore.jsync.ReplicaInfo replicaInfo = (com.daldator.jstore.jsync.ReplicaInfo) info; %>
  <tr><th><%= HttpUtil.encodeForHTML(replicaInfo.getUrid()) %></th><td><%= HttpUtil.encodeForHTML(replicaInfo.getUrl()) %>
    <form method="post" action="admin/jsync/jsync.jsp">
      <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
      <input type="hidden" name="urid" value="<%= HttpUtil.encodeForHTMLAttribute(replicaInfo.getUrid()) %>">
      <button type="submit" name="opRemoveReplica" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.remove") %></button>
    </form></td></tr>
<% } %>
</table>
<form method="post" action="admin/jsync/jsync.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <button type="submit" name="opJoin" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.jsync.join") %></button>
  <button type="submit" name="opDisjoin" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.jsync.disjoin") %></button>
  <button type="submit" name="opUpdateLeader" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.jsync.update-leader") %></button>
  <button type="submit" name="opUpdateGroup" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.jsync.update-group") %></button>
</form>
<form method="post" action="admin/jsync/jsync.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <label><%= JcmsUtil.glp(userLang, "ui.adm.jsync.hours") %> <input type="text" name="duration" value="<%= formHandler.getDuration() %>"></label>
  <button type="submit" name="opRefreshLog" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.jsync.log") %></button>
</form>
<% if (request.getParameter("opRefreshLog") != null) { %>
<ul class="log">
<% for (org.jdom.Element item : formHandler.getLogList()) { %>
  <li><%= new Date(Util.toLong(item.getAttributeValue("date"), 0)) %> <%= HttpUtil.encodeForHTML(item.getName()) %> <%= HttpUtil.encodeForHTML(item.getTextTrim()) %></li>
<% } %>
</ul>
<p class="log-count"><%= formHandler.getLogList().size() %></p>
<% } %>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
