<%--
  The control of a reference to data or to a query (keys control-member, -group, -workspace,
  -publication, -dbrecord, -acl, -query, -sqlquery): an input of the id (or the query) that the
  field holds, with the name of what it refers to beside it.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ include file="/jcore/control/doControlInit.jsp" %><%
  String label = control.getFieldValue().isEmpty() ? "" : ControlUtils.resolveLabel(control.getFieldValue(), null, userLang);
%><input type="text"<% if (fieldId != null) { %> id="<%= HttpUtil.encodeForHTMLAttribute(fieldId) %>"<% } %> value="<%= HttpUtil.encodeForHTMLAttribute(control.getFieldValue()) %>"<%= controlAttrs %>><%
  if (!label.equals(control.getFieldValue())) { %> <span class="chooser-label"><%= HttpUtil.encodeForHTML(label) %></span><% } %>
