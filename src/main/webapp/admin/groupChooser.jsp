<%--
  Picks a group for the page that opened the chooser (targetInput,
  targetLabel), among those that the group query finds (GroupQueryHandler: groupText, groupFilter...).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.GroupQueryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
  if (formHandler.validate()) {
    return;
  }
  boolean multivalue = false;
  List<String> current = Arrays.asList(Util.split(Util.getString(request.getParameter("groups"), ""), ","));
%><%@ include file="/jcore/doEmptyHeader.jsp" %><%@ include file="/work/doChooserPick.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.grp-chooser") %></h1>
<form method="get" action="admin/groupChooser.jsp">
  <% for (String name : new String[] { "targetInput", "targetLabel", "groups" }) { %>
  <input type="hidden" name="<%= name %>" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter(name), "")) %>">
  <% } %>
  <input type="text" name="groupText" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("groupText"), "")) %>">
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<form onsubmit="return pickChecked(this);">
<ul>
<% for (Group group : formHandler.getResultSet()) { %>
  <li><% if (multivalue) { %><input type="checkbox" name="chosen" value="<%= group.getId() %>" title="<%= HttpUtil.encodeForHTMLAttribute(group.getName(userLang)) %>"<%= current.contains(group.getId()) ? " checked" : "" %>><% } %>
    <a href="#" onclick="return pick('<%= group.getId() %>', '<%= HttpUtil.encodeForJavaScript(group.getName(userLang)) %>');"><%= HttpUtil.encodeForHTML(group.getName(userLang)) %></a> (<%= group.getId() %>)</li>
<% } %>
</ul>
<% if (multivalue) { %><button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.select") %></button><% } %>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
