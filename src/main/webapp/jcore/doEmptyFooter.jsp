<%-- The end of a page with no top bar: the scripts and the script code of the jcmsContext. --%>
<% for (String js : jcmsContext.getFinalJavaScriptSet()) { %>
<script src="<%= HttpUtil.encodeForHTMLAttribute(js) %>"></script>
<% } if (Util.notEmpty(jcmsContext.getJavaScriptCodeSet())) { %>
<script>
<% for (String jsCode : jcmsContext.getJavaScriptCodeSet()) { %><%= jsCode %>
<% } %></script>
<% } %>
</body>
</html>
