<%--
  The display of an indicator portlet (PortletIndicatorDisplayHandler): its label, its value (of
  its metric or entered by hand) with its unit, and its target.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.PortalManager, com.daldator.jcms.uicomponent.indicator.Indicator" %><%
%><jsp:useBean id="indicatorHandler" scope="page" class="com.daldator.jcms.uicomponent.indicator.PortletIndicatorDisplayHandler"><%
  %><jsp:setProperty name="indicatorHandler" property="pageContext" value="<%= pageContext %>"/><%
%></jsp:useBean><%
  indicatorHandler.setPortletIndicator(((Data) request.getAttribute(PortalManager.PORTAL_PORTALELEMENT)).getId());
  indicatorHandler.validate();
  Indicator indicator = indicatorHandler.getIndicator();
  if (indicator != null) {
%><p class="indicator"><span class="indicator-label"><%= HttpUtil.encodeForHTML(Util.getString(indicatorHandler.getLabel(), "")) %></span>
  <span class="indicator-value"><%= indicator.getValue() %><%= HttpUtil.encodeForHTML(indicatorHandler.getUnit()) %></span>
<% if (indicator.isRatio()) { %>  <span class="indicator-target">/ <%= indicator.getTargetValue() %><%= HttpUtil.encodeForHTML(indicatorHandler.getUnit()) %></span><% } %></p>
<% } %>
