<%--
  The metric of an indicator portlet (parameter id), saved by the type's edit handler (request
  attribute "PortletIndicator.formHandler" of types/PortletIndicator/doPortletIndicatorFormHandler.jsp,
  opUpdate): its type (MANUAL or METRIC), metric and parameters, value, target, unit and label.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.handler.EditPublicationHandler, generated.PortletIndicator" %><%
  PortletIndicator indicator = HttpUtil.getDataParameter(request, "id", PortletIndicator.class);
  if (loggedMember == null || indicator == null || !loggedMember.canWorkOn(indicator)) {
    jcmsContext.sendForbidden();
    return;
  }
  EditPublicationHandler editHandler = null;
  if (application.getResource("/types/PortletIndicator/doPortletIndicatorFormHandler.jsp") != null) {
%><jsp:include page="/types/PortletIndicator/doPortletIndicatorFormHandler.jsp"/><%
    editHandler = (EditPublicationHandler) request.getAttribute("PortletIndicator.formHandler");
  }
  if (editHandler != null && editHandler.validate()) {
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(indicator.getTitle(userLang)) %></h1>
<% if (editHandler == null) { %><p><%= JcmsUtil.glp(userLang, "portlet.lbl.no-edit-handler") %></p><% } else { %>
<form method="post" action="types/PortletIndicator/editIndicator.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= indicator.getId() %>">
  <input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("redirect"), "index.jsp")) %>">
  <p><label><%= JcmsUtil.glp(userLang, "indicator.lbl.type") %> <select name="indicatorType"><% for (String type : new String[] { "MANUAL", "METRIC" }) { %><option<%= type.equals(Util.getString(indicator.getIndicatorType(), "MANUAL")) ? " selected" : "" %>><%= type %></option><% } %></select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "indicator.lbl.metric") %> <input type="text" name="metric" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(indicator.getMetric(), "")) %>"></label>
    <input type="text" name="metricParameters" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(indicator.getMetricParameters(), "")) %>"></p>
  <p><label><%= JcmsUtil.glp(userLang, "indicator.lbl.value") %> <input type="text" name="value" value="<%= indicator.getValue() %>"></label>
    <label><%= JcmsUtil.glp(userLang, "indicator.lbl.target") %> <input type="text" name="targetValue" value="<%= indicator.getTargetValue() %>"></label>
    <label><%= JcmsUtil.glp(userLang, "indicator.lbl.unit") %> <input type="text" name="unit" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(indicator.getUnit(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "indicator.lbl.label") %> <input type="text" name="label" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(indicator.getLabel(userLang), "")) %>"></label></p>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<% } %>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
