<%--
  The fields of the PortletPortalRedirect form in a modal window: those of doEditPortletPortalRedirect.jsp.
--%><jsp:include page="/types/PortletPortalRedirect/doEditPortletPortalRedirect.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- pzTDrU170qZ6xNq1rRIQlA== --%>