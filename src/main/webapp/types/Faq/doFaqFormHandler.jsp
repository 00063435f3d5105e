<%--
  The form handler of the Faq edit pages, filled from the request and put in the request
  attribute "Faq.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="generated.EditFaqHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("Faq.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 1h+gEkg2vz9d1n1rpw5Sug== --%>