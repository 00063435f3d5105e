<%--
  The fields of the PortletJsp form in a modal window: those of doEditPortletJsp.jsp.
--%><jsp:include page="/types/PortletJsp/doEditPortletJsp.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- UFOPaOmfse2oAHRrpvcmtA== --%>