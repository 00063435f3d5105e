<%--
  Picks a member for the page that opened the chooser (targetInput,
  targetLabel), among those that the member query finds (MemberQueryHandler: text, gid...).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.MemberQueryHandler"><%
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
  List<String> current = Arrays.asList(Util.split(Util.getString(request.getParameter("members"), ""), ","));
%><%@ include file="/jcore/doEmptyHeader.jsp" %><%@ include file="/work/doChooserPick.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.member-chooser") %></h1>
<form method="get" action="admin/memberChooser.jsp">
  <% for (String name : new String[] { "targetInput", "targetLabel", "members" }) { %>
  <input type="hidden" name="<%= name %>" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter(name), "")) %>">
  <% } %>
  <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("text"), "")) %>">
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<form onsubmit="return pickChecked(this);">
<ul>
<% for (Member member : formHandler.getResultSet()) { %>
  <li><% if (multivalue) { %><input type="checkbox" name="chosen" value="<%= member.getId() %>" title="<%= HttpUtil.encodeForHTMLAttribute(member.getFullName()) %>"<%= current.contains(member.getId()) ? " checked" : "" %>><% } %>
    <a href="#" onclick="return pick('<%= member.getId() %>', '<%= HttpUtil.encodeForJavaScript(member.getFullName()) %>');"><%= HttpUtil.encodeForHTML(member.getFullName()) %></a> (<%= member.getId() %>)</li>
<% } %>
</ul>
<% if (multivalue) { %><button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.select") %></button><% } %>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
