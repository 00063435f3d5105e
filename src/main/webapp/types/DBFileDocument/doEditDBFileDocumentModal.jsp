<%--
  The fields of the DBFileDocument form in a modal window: those of doEditDBFileDocument.jsp.
--%><jsp:include page="/types/DBFileDocument/doEditDBFileDocument.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- DO0xpcyobyp0+pIrJZEsrQ== --%>