<%--
  The fields of the PortletJspCollection form in a modal window: those of doEditPortletJspCollection.jsp.
--%><jsp:include page="/types/PortletJspCollection/doEditPortletJspCollection.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- rLml8dGOG5tEM2TJu/h7cw== --%>