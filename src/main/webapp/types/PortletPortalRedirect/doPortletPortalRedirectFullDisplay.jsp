<%--
  The full display of a PortletPortalRedirect: its title and its fields, or the publication of the request.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.PortletPortalRedirect obj = (generated.PortletPortalRedirect) request.getAttribute("PortalElement");
  if (obj == null) {
    return;
  }
  Publication content = jcmsContext.getContentForm();
%>
<div class="PortletPortalRedirect">
<h1><%= obj.getTitle(userLang) %></h1>
<% if (content != null) { %>
<daldator:include pub="<%= content %>" usage="full"/>
<% } else { %>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "description", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDescription(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "portletImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPortletImage(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "cssId", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssId(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "cssClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "cacheType", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheType(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "cacheSensibility", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheSensibility(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "invalidClass", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getInvalidClass(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "invalidTime", true).getLabel(userLang)) %></dt><dd><%= obj.getInvalidTime() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "behaviorCopy", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBehaviorCopy(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "status", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getStatus(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "content", true).getLabel(userLang)) %></dt><dd><% Data objContent = obj.getContent(); if (objContent != null) { %><a href="<%= objContent.getDisplayUrl(userLocale) %>"><%= objContent.getDataName(userLang) %></a><% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "redirectPortlet", true).getLabel(userLang)) %></dt><dd><% Data objRedirectPortlet = obj.getRedirectPortlet(); if (objRedirectPortlet != null) { %><a href="<%= objRedirectPortlet.getDisplayUrl(userLocale) %>"><%= objRedirectPortlet.getDataName(userLang) %></a><% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "redirectForm", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getRedirectForm(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "url", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getUrl(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "dispPortal", true).getLabel(userLang)) %></dt><dd><% Data objDispPortal = obj.getDispPortal(); if (objDispPortal != null) { %><a href="<%= objDispPortal.getDisplayUrl(userLocale) %>"><%= objDispPortal.getDataName(userLang) %></a><% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "category", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCategory(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "exactCategory", true).getLabel(userLang)) %></dt><dd><%= obj.getExactCategory() %></dd>
</dl>
<% } %>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- mqYhxTZHumEH7kNPf7X+3A== --%>