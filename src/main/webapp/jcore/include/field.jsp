<%--
  The include of FieldTag (key field): the label of the field, then the body that the tag rendered
  for each language and each value (usually a daldator:control), its description and, if the site
  shows them, the error of the field.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.*" %><%
  String css = ("field " + IncludeTag.getIncludeString(request, "css", "")).trim();
  String label = IncludeTag.getIncludeString(request, "label", null);
  String tooltip = IncludeTag.getIncludeString(request, "tooltip", null);
  String description = IncludeTag.getIncludeString(request, "description", null);
  String errorMessage = IncludeTag.getIncludeString(request, "errorMessage", null);
  String fieldId = IncludeTag.getIncludeString(request, "fieldId", "");
  boolean required = Util.toBoolean(IncludeTag.getIncludeObject(request, "isRequired", null), false);
  Map<String, String[]> bodies = (Map<String, String[]>) IncludeTag.getIncludeObject(request, "bodies", new HashMap<String, String[]>());
%><div class="<%= HttpUtil.encodeForHTMLAttribute(css) %>">
<% if (label != null) { %><label for="<%= HttpUtil.encodeForHTMLAttribute(fieldId) %>" id="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "fieldLabelId", "")) %>"<%
  if (tooltip != null) { %> title="<%= HttpUtil.encodeForHTMLAttribute(tooltip) %>"<% } %>><%= HttpUtil.encodeForHTML(label) %><%= required ? " *" : "" %></label><% } %>
<% for (Map.Entry<String, String[]> lang : bodies.entrySet()) {
     for (String body : lang.getValue()) {
       if (body == null) { continue; } %>
<% if (FieldTag.ANY_LANG.equals(lang.getKey())) { %><div class="field-value"><%= body %></div><%
   } else { %><div class="field-value" lang="<%= lang.getKey() %>"><span class="lang"><%= lang.getKey() %></span> <%= body %></div><% } %>
<%   }
   } %>
<% if (description != null) { %><div class="field-description"><%= HttpUtil.encodeForHTML(description) %></div><% } %>
<% if (errorMessage != null) { %><div class="msg msg-error"><%= HttpUtil.encodeForHTML(errorMessage) %></div><% } %>
</div>
