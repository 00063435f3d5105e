<%--
  The fields of the Article form in a modal window: those of doEditArticle.jsp.
--%><jsp:include page="/types/Article/doEditArticle.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- Psz3AM/GjzsUcR0yggJ6YQ== --%>