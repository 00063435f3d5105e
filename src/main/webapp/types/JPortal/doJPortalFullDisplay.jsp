<%--
  The full display of a JPortal: its title and its fields, or the publication of the request.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.JPortal obj = (generated.JPortal) request.getAttribute("PortalElement");
  if (obj == null) {
    return;
  }
  Publication content = jcmsContext.getContentForm();
%>
<div class="JPortal">
<h1><%= obj.getTitle(userLang) %></h1>
<% if (content != null) { %>
<daldator:include pub="<%= content %>" usage="full"/>
<% } else { %>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "description", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDescription(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "portletImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPortletImage(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "cssId", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssId(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "cssClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "cacheType", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheType(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "cacheSensibility", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheSensibility(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "invalidClass", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getInvalidClass(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "invalidTime", true).getLabel(userLang)) %></dt><dd><%= obj.getInvalidTime() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "behaviorCopy", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBehaviorCopy(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "structure", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getStructure(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "css", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCss(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "portlets", true).getLabel(userLang)) %></dt><dd><% for (Data objPortlets : obj.getPortlets() == null ? new Data[0] : obj.getPortlets()) { if (objPortlets == null) { continue; } %><a href="<%= objPortlets.getDisplayUrl(userLocale) %>"><%= objPortlets.getDataName(userLang) %></a> <% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "displayScrollToTop", true).getLabel(userLang)) %></dt><dd><%= obj.getDisplayScrollToTop() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "pageTitle", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPageTitle(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "exactCategory", true).getLabel(userLang)) %></dt><dd><%= obj.getExactCategory() %></dd>
</dl>
<% } %>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- r9S/0IigZgIsguwYLf+mig== --%>