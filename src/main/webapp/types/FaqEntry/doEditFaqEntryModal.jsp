<%--
  The fields of the FaqEntry form in a modal window: those of doEditFaqEntry.jsp.
--%><jsp:include page="/types/FaqEntry/doEditFaqEntry.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- Kx/s/ns+Ma+xG3UpBJVscA== --%>