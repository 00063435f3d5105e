<%--
  The print view of the publications of the caddy (jcms.caddy.caddyprint.jsp): each with its
  fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.caddy.Caddy" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<% for (Publication pub : Caddy.getCaddy(request).getPublicationList()) { %>
<h2><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></h2>
<dl>
<% for (TypeFieldEntry tfe : channel.getTypeFieldEntries(pub.getClass())) { %>
  <dt><%= HttpUtil.encodeForHTML(pub.getTypeFieldLabel(tfe.getName(), userLang)) %></dt>
  <dd><%= HttpUtil.encodeForHTML(String.valueOf(Util.getString(pub.getFieldValue(tfe.getName(), userLang), ""))) %></dd>
<% } %>
</dl>
<% } %>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
