<%--
  The fields of the Review form in a modal window: those of doEditReview.jsp.
--%><jsp:include page="/types/Review/doEditReview.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- CIGcCMEnesogtOnmXw7IdA== --%>