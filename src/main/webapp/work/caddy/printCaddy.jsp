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
<% for (TypeFieldEntry tfe : channel.getTypeFieldEntries(pub.getClass())) {
     // Primitive and category fields have getters of their own: getFieldValue reads object fields only
     Object value = tfe.isTypePrimitive() ? tfe.getFieldValueAsString(pub, userLang)
         : tfe.isTypeCategory() ? pub.getCategoryFieldValue(tfe.getName(), loggedMember) : pub.getFieldValue(tfe.getName(), userLang); %>
  <dt><%= HttpUtil.encodeForHTML(pub.getTypeFieldLabel(tfe.getName(), userLang)) %></dt>
  <dd><%= HttpUtil.encodeForHTML(value == null ? "" : String.valueOf(value)) %></dd>
<% } %>
</dl>
<% } %>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
