<%--
  The include of AppSidebarTag (key app-sidebar): the sidebar of an application, the link to the
  application (its label is the property iconTitleProp) and the body of the tag (its sections),
  in a form posted to formAction when the tag gives one.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  String appUrl = IncludeTag.getIncludeString(request, "appUrl", null);
  String formAction = IncludeTag.getIncludeString(request, "formAction", null);
%><div class="<%= HttpUtil.encodeForHTMLAttribute(("app-sidebar " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>">
<% if (appUrl != null) { %><a class="app-link" href="<%= HttpUtil.encodeForHTMLAttribute(appUrl) %>"><%= JcmsUtil.glp(userLang, IncludeTag.getIncludeString(request, "iconTitleProp", "")) %></a><% } %>
<% if (formAction != null) { %><form method="post" action="<%= HttpUtil.encodeForHTMLAttribute(formAction) %>" class="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "formCss", "")) %>">
<input type="hidden" name="csrftoken" value="<%= csrfToken %>"><% } %>
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
<% if (formAction != null) { %></form><% } %>
</div>
