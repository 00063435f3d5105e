<%--
  The fields of the Faq form in a modal window: those of doEditFaq.jsp.
--%><jsp:include page="/types/Faq/doEditFaq.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- ZylpNWtfI9rSyCm8z1E99Q== --%>