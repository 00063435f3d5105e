<%--
  The applications that the logged member can install (ApplicationQueryHandler: mode, sortMode,
  cids, appstoreSearch), as links to their page in the store.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.application.*, com.daldator.jcms.application.json.*" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.application.ApplicationQueryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate() && response.containsHeader("Location")) {
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<form method="get" action="jcore/appstore/app/applicationQuery.jsp">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %> <input type="text" name="appstoreSearch" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAppstoreSearch(), "")) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<ul>
<% for (Application app : formHandler.getApplications()) { %>
  <li><a href="<%= ApplicationAppHandler.getApplicationLink(app) %>"><%= HttpUtil.encodeForHTML(Util.getString(app.getName(), app.getShortcutId())) %></a></li>
<% } %>
</ul>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
