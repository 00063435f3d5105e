<%--
  The fields of the PortletStatReport form in a modal window: those of doEditPortletStatReport.jsp.
--%><jsp:include page="/types/PortletStatReport/doEditPortletStatReport.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- YiqY1RP1I+1LzeSf2O0cOg== --%>