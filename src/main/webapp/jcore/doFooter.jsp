<div class="footer"><%= channel.getName() %></div>
<%-- The stylesheets added after the head, the scripts and the script code of the jcmsContext. --%>
<% for (Map.Entry<String, String> css : jcmsContext.getFinalCSSFooterMap().entrySet()) { %>
<link rel="stylesheet" href="<%= HttpUtil.encodeForHTMLAttribute(css.getKey()) %>"<% if (Util.notEmpty(css.getValue())) { %> media="<%= HttpUtil.encodeForHTMLAttribute(css.getValue()) %>"<% } %>>
<% } for (String js : jcmsContext.getFinalJavaScriptSet()) { %>
<script src="<%= HttpUtil.encodeForHTMLAttribute(js) %>"></script>
<% } if (Util.notEmpty(jcmsContext.getJavaScriptCodeSet())) { %>
<script>
<% for (String jsCode : jcmsContext.getJavaScriptCodeSet()) { %><%= jsCode %>
<% } %></script>
<% } %>
</body>
</html>
