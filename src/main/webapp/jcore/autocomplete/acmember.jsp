<%--
  The members whose name starts with or holds the typed text (parameter autocomplete; usage, and
  wrkspc to keep the members of a workspace), for the member fields: a list of at most 10, each
  item with the id of its member.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.handler.MemberQueryHandler" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.MemberQueryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
  %><jsp:setProperty name="formHandler" property="text" param="autocomplete"/><%
  formHandler.setEnabled(Boolean.TRUE);
%></jsp:useBean><%
  int count = 0;
%><ul class="autocomplete">
<% for (Member member : formHandler.getResultSet(Member.getNameComparator())) { if (count++ == 10) { break; } %>
  <li data-id="<%= member.getId() %>"><%= HttpUtil.encodeForHTML(member.getFullName()) %></li>
<% } %>
</ul>
