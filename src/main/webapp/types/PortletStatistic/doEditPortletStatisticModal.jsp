<%--
  The fields of the PortletStatistic form in a modal window: those of doEditPortletStatistic.jsp.
--%><jsp:include page="/types/PortletStatistic/doEditPortletStatistic.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- EyGCEBALpt5i6R0RHARpDA== --%>