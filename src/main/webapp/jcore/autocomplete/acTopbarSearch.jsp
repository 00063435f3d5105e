<%--
  The answers of the top bar search to a text (TopbarSearchAutocompleteHandler: autocomplete,
  portletSearchId, by default the top bar's search portlet): the publications whose title matches,
  the workspaces and, when the portlet searches them, the members.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.PortalManager, com.daldator.jcms.portlet.PortalElement, com.daldator.jcms.workspace.Workspace, com.daldator.jcms.uicomponent.autocomplete.TopbarSearchAutocompleteResult" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.uicomponent.autocomplete.TopbarSearchAutocompleteHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.getPortletSearch() == null) {
    formHandler.setPortletSearch((PortalElement) PortalManager.getPortletSearchTopbar());
  }
  if (formHandler.validate()) {
    return;
  }
  TopbarSearchAutocompleteResult result = formHandler.getResult();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<ul class="ac-topbar-search">
<% if (result.getPublicationSet() != null) {
     for (Publication pub : result.getPublicationSet()) { %>
  <li class="ac-publication"><a href="<%= HttpUtil.encodeForHTMLAttribute(pub.getDisplayUrl(userLocale)) %>"><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></a></li>
<%   }
   }
   if (result.getWorkspaceSet() != null) {
     for (Workspace ws : result.getWorkspaceSet()) { %>
  <li class="ac-workspace"><a href="<%= HttpUtil.encodeForHTMLAttribute(ws.getHomeUrl(userLocale)) %>"><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %></a></li>
<%   }
   }
   if (result.getMemberSet() != null) {
     for (Member member : result.getMemberSet()) { %>
  <li class="ac-member"><%= HttpUtil.encodeForHTML(member.getFullName()) %></li>
<%   }
   } %>
</ul>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
