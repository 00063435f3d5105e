<%--
  The text of a tooltip (TooltipTag's long description URL): the language property of parameter
  glp, with its parameters params.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  String tooltipKey = request.getParameter("glp");
  String[] tooltipParams = request.getParameterValues("params");
  String tooltipText = Util.isEmpty(tooltipKey) ? "" : JcmsUtil.glp(userLang, tooltipKey, (Object[]) (tooltipParams == null ? new String[0] : tooltipParams));
%><div class="tooltip-text"><%= tooltipText %></div>
