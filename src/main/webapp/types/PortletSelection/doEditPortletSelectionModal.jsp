<%--
  The fields of the PortletSelection form in a modal window: those of doEditPortletSelection.jsp.
--%><jsp:include page="/types/PortletSelection/doEditPortletSelection.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 7IYCtIS1tTssGs16PhFjvg== --%>