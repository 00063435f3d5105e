<%--
  The form handler of the Review edit pages, filled from the request and put in the request
  attribute "Review.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="generated.EditReviewHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("Review.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- RyYNuEYO5bla4F2XfZTCKg== --%>