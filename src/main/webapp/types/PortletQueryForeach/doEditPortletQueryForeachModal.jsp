<%--
  The fields of the PortletQueryForeach form in a modal window: those of doEditPortletQueryForeach.jsp.
--%><jsp:include page="/types/PortletQueryForeach/doEditPortletQueryForeach.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- h3SSavexKtCwYvJbzeEMnQ== --%>