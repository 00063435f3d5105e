<%--
  The cleaning of the store's log (StoreCleanerHandler): the scope, from a begin to an end given
  as the start of the store, a date, a milestone, a stamp or the last synchronization
  (beginMode, endMode 0 to 4, with beginDate, beginMilestone, beginStamp, endDate...), what is
  cleaned (mergeMinorUpdate, mergeMajorUpdate, mergeMetadataUpdate, removeDeleted,
  removeMilestone), for some replicas (urids) or workspaces (wsids); opClean. Applied at the next
  start.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.StoreCleanerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String[] modes = { "store", "date", "milestone", "stamp", "sync" };
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.storeCleaner") %></h1>
<form method="post" action="admin/storeCleaner.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
<% for (String end : new String[] { "begin", "end" }) { int mode = end.equals("begin") ? formHandler.getAvailableBeginMode() : formHandler.getAvailableEndMode(); %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.cleaner." + end) %> <select name="<%= end %>Mode"><option value="-1"></option>
<% for (int i = 0; i < modes.length; i++) { %><option value="<%= i %>"<%= i == mode ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "ui.adm.cleaner.mode." + modes[i]) %></option><% } %>
  </select></label>
  <label><%= JcmsUtil.glp(userLang, "ui.adm.cleaner.mode.date") %> <input type="text" name="<%= end %>Date"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.adm.cleaner.mode.milestone") %> <select name="<%= end %>Milestone">
<% for (int i = 0; i < formHandler.getMilestoneValueList().size(); i++) { %><option value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getMilestoneValueList().get(i)) %>"><%= HttpUtil.encodeForHTML(formHandler.getMilestoneLabelList().get(i)) %></option><% } %>
  </select></label>
  <label><%= JcmsUtil.glp(userLang, "ui.adm.cleaner.mode.stamp") %> <input type="text" name="<%= end %>Stamp"></label></p>
<% } %>
<% for (String option : new String[] { "mergeMinorUpdate", "mergeMajorUpdate", "mergeMetadataUpdate", "removeDeleted", "removeMilestone" }) { %>
  <label><input type="checkbox" name="<%= option %>" value="true"> <%= JcmsUtil.glp(userLang, "ui.adm.cleaner." + option) %></label>
<% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.cleaner.urids") %> <input type="text" name="urids"></label></p>
  <button type="submit" name="opClean" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.cleaner.clean") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
