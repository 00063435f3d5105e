<%--
  The fields of the PortletWorkflow form in a modal window: those of doEditPortletWorkflow.jsp.
--%><jsp:include page="/types/PortletWorkflow/doEditPortletWorkflow.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- GZCZQGFX0vf8wvCWwuUK1Q== --%>