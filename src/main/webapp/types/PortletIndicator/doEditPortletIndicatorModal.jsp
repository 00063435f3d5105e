<%--
  The fields of the PortletIndicator form in a modal window: those of doEditPortletIndicator.jsp.
--%><jsp:include page="/types/PortletIndicator/doEditPortletIndicator.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 1brmnLvjSNxjJfzaVggjOg== --%>