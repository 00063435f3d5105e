<%--
  The include of WysiwygEditorTag (key wysiwyg-default): the rich text editor of the tag's
  settings in its plainest form, a text area of the HTML, with the name, id, value and rows of the
  settings.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag, com.daldator.jcms.taglib.settings.ControlUtils, com.daldator.jcms.taglib.settings.impl.WysiwygSettings" %><%
  WysiwygSettings settings = (WysiwygSettings) IncludeTag.getIncludeObject(request, "settings", new WysiwygSettings());
  String domId = ControlUtils.getOption(settings, "id", null);
  Object rows = ControlUtils.getOption(settings, "rows", null);
%><textarea class="<%= HttpUtil.encodeForHTMLAttribute(ControlUtils.getOption(settings, "css", "")) %>" name="<%= HttpUtil.encodeForHTMLAttribute(ControlUtils.getOption(settings, "name", "")) %>"<%
  if (domId != null) { %> id="<%= HttpUtil.encodeForHTMLAttribute(domId) %>"<% }
  if (rows != null) { %> rows="<%= rows %>"<% } %>><%= HttpUtil.encodeForHTML(ControlUtils.resolveValue(ControlUtils.getOption(settings, "value", null))) %></textarea>
