<%--
  The member's sidebar (SidebarHandler, parameter sidebarTab): the tabs of the properties
  jcms.sidebar-tab.*, and the page of the active tab.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.uicomponent.sidebar.*" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.uicomponent.sidebar.SidebarHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate() && response.containsHeader("Location")) {
    return;
  }
  MemberSidebarTab activeTab = null;
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<ul class="sidebar-tabs">
<% for (MemberSidebarTab tab : MemberSidebarManager.getInstance().getSortedTabSet(userLang)) {
     if (formHandler.isActiveTab(tab)) { activeTab = tab; } %>
  <li><a href="jcore/sidebar/sidebar.jsp?sidebarTab=<%= HttpUtil.encodeForHTMLAttribute(tab.getName()) %>"><%= HttpUtil.encodeForHTML(tab.getLabel(userLang)) %></a></li>
<% } %>
</ul>
<% if (activeTab != null && Util.notEmpty(activeTab.getTabUrl()) && JcmsUtil.isLegalFile(activeTab.getTabUrl())) { %><daldator:include jsp="<%= activeTab.getTabUrl() %>"/><% } %>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
