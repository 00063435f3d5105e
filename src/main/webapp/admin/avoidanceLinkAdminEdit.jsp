<%--
  The avoidance links of the pages (AvoidanceLinkAdminEditHandler): their targets and labels as
  configured, and the edition of their property (a JSON list of targets), saved through the site's
  properties (admin/adminProperties.jsp: avoidance_links_enabled, avoidance_contextual_links_enabled,
  avoidance_links). PropertiesHandler turns off the search and facets of every type whose
  querytypes_/searchtypes_ field is missing, so the form sends them as they are.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.a11y.avoidancelinks.AvoidanceLinkManager" %><%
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
<%
  List<String> typeOff = Arrays.asList(Util.split(channel.getProperty("query.default.types-off", ""), " "));
  List<String> facetOff = Arrays.asList(Util.split(channel.getProperty("query.default.types-facet-off", ""), " "));
  List<Class<?>> searchedTypes = new ArrayList<Class<?>>(channel.getSubTypeList(Content.class));
  searchedTypes.addAll(channel.getSubTypeList(UserContent.class));
  for (Class<?> type : searchedTypes) {
    if (!typeOff.contains(type.getName())) { %>
  <input type="hidden" name="querytypes_<%= type.getName() %>" value="true">
<%  }
    if (!facetOff.contains(type.getName())) { %>
  <input type="hidden" name="searchtypes_<%= type.getName() %>" value="true">
<%  }
  }
  // An unchecked box sends nothing: the hidden "false" after it is then the value read
  AvoidanceLinkManager avoidanceLinkManager = AvoidanceLinkManager.getInstance();
%>  <p><label><input type="checkbox" name="avoidance_links_enabled" value="true"<%= avoidanceLinkManager.isAvoidanceLinksEnabled() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.a11y.enabled") %></label>
    <input type="hidden" name="avoidance_links_enabled" value="false"></p>
  <p><label><input type="checkbox" name="avoidance_contextual_links_enabled" value="true"<%= avoidanceLinkManager.isAvoidanceContextualLinksEnabled() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.a11y.contextual-enabled") %></label>
    <input type="hidden" name="avoidance_contextual_links_enabled" value="false"></p>
  <p><textarea name="avoidance_links" rows="10" cols="80"><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getPropValue(), "")) %></textarea></p>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
