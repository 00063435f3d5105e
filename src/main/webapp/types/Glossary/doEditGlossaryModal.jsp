<%--
  The fields of the Glossary form in a modal window: those of doEditGlossary.jsp.
--%><jsp:include page="/types/Glossary/doEditGlossary.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- zxgvwc4+ufbDijCNwGVxMQ== --%>