<%--
  The alert application of the logged member (AlertAppHandler): the tabs of its alerts and of its
  recommendations (parameter alertTab), their filters and lists (doAlertAppInner.jsp), and the
  operations opRead, opUnread (parameter alerts) and opReadAll on the alerts.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="alertAppHandler" scope="request" class="com.daldator.jcms.alert.AlertAppHandler"><%
  %><jsp:setProperty name="alertAppHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="alertAppHandler" property="*"/><%
%></jsp:useBean><%
  if (alertAppHandler.validate()) {
    return;
  }
  request.setAttribute("title", alertAppHandler.getAppHeaderTitle(userLang));
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= alertAppHandler.getAppHeaderTitle(userLang) %></h1>
<ul class="tabs">
<% for (com.daldator.jcms.alert.AlertAppHandler.UITab tab : alertAppHandler.getTabs()) { %>
  <li><% if (alertAppHandler.isActive(tab)) { %><strong><%= tab.getLabel(userLang) %></strong><% } else { %><a href="<%= tab.getNavigationUrl() %>"><%= tab.getLabel(userLang) %></a><% } %></li>
<% } %>
</ul>
<jsp:include page="/jcore/alert/app/doAlertAppInner.jsp"/>
<%@ include file="/jcore/doFooter.jsp" %>
