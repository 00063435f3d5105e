<%--
  The avoidance links of the pages (AvoidanceLinkAdminEditHandler): their targets and labels as
  configured, and the edition of their property (a JSON list of targets), saved through the site's
  properties (admin/adminProperties.jsp: avoidance_links_enabled, avoidance_links).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.a11y.avoidancelinks.AvoidanceLinkAdminEditHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  if (!jcmsContext.checkAccess("admin/operation/properties")) {
    jcmsContext.sendForbidden();
    return;
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.avoidanceLinkAdminEdit") %></h1>
<ul>
<% List<String> targets = formHandler.getAvoidanceLinksTargets(); for (String target : targets == null ? new ArrayList<String>() : targets) { %>
  <li><%= HttpUtil.encodeForHTML(target) %></li>
<% } %>
</ul>
<form method="post" action="admin/adminProperties.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><input type="checkbox" name="avoidance_links_enabled" value="true"<%= channel.getBooleanProperty("avoidance-links.enabled", false) ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.a11y.enabled") %></label></p>
  <p><textarea name="avoidance_links" rows="10" cols="80"><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getPropValue(), "")) %></textarea></p>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
