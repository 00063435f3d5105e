<%--
  The fields of the PortalJspCollection form in a modal window: those of doEditPortalJspCollection.jsp.
--%><jsp:include page="/types/PortalJspCollection/doEditPortalJspCollection.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- Rf/oaeAMGjzb+KQdVWultw== --%>