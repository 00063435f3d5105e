<div class="footer"><%= channel.getName() %></div>
<%-- The stylesheets added after the head, then the scripts and the end of the page (doEmptyFooter.jsp). --%>
<% for (Map.Entry<String, String> css : jcmsContext.getFinalCSSFooterMap().entrySet()) { %>
<link rel="stylesheet" href="<%= HttpUtil.encodeForHTMLAttribute(css.getKey()) %>"<% if (Util.notEmpty(css.getValue())) { %> media="<%= HttpUtil.encodeForHTMLAttribute(css.getValue()) %>"<% } %>>
<% } %>
<%@ include file="doEmptyFooter.jsp" %>
