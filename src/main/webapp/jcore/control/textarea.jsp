<%--
  The control of a text of several lines (keys control-textarea, -wikiarea,
  -richtextarea): a text area of the field's value, with the rows of the settings.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ include file="/jcore/control/doControlInit.jsp" %><%
  Object rows = control.getOption(AbstractAreaSettings.ROWS, null);
%><textarea<% if (fieldId != null) { %> id="<%= HttpUtil.encodeForHTMLAttribute(fieldId) %>"<% }
  if (rows != null) { %> rows="<%= rows %>"<% } %><%= controlAttrs %>><%= HttpUtil.encodeForHTML(control.getFieldValue()) %></textarea>
