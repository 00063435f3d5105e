<%--
  The fields of the WebPage form in a modal window: those of doEditWebPage.jsp.
--%><jsp:include page="/types/WebPage/doEditWebPage.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 1N1e+fYOo7Nx7u5p/AADKQ== --%>