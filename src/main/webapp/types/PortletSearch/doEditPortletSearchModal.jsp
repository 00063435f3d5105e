<%--
  The fields of the PortletSearch form in a modal window: those of doEditPortletSearch.jsp.
--%><jsp:include page="/types/PortletSearch/doEditPortletSearch.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 3dibtiYqz5M3q1rbxLF4jA== --%>