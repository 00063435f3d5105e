<%--
  The directory of the members (MemberQueryHandler): the enabled accounts that match the text
  (parameter text) and the group (gid), each with its display.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.handler.MemberQueryHandler" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.MemberQueryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
  formHandler.setEnabled(Boolean.TRUE);
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Set<Member> members = formHandler.getResultSet(Member.getNameComparator());
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.fo.member-query.title") %></h1>
<form method="get" action="front/memberQuery.jsp">
  <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getText(), "")) %>">
  <select name="gid">
    <option value=""></option>
  <% for (Group group : new TreeSet<Group>(channel.getDataSet(Group.class))) { %>
    <option value="<%= group.getId() %>"<%= group.getId().equals(formHandler.getGid()) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(group.getName(userLang)) %></option>
  <% } %>
  </select>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<ul>
<% for (Member member : members) { if (member.isAccount()) { %>
  <li><a href="<%= ResourceHelper.getMemberDisplay() %>?mid=<%= member.getId() %>"><%= HttpUtil.encodeForHTML(member.getFullName()) %></a>
    <% if (Util.notEmpty(member.getOrganization())) { %><%= HttpUtil.encodeForHTML(member.getOrganization()) %><% } %></li>
<% } } %>
</ul>
<%@ include file="/jcore/doFooter.jsp" %>
