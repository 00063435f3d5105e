<%--
  The form handler of the Media edit pages, filled from the request and put in the request
  attribute "Media.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="generated.EditMediaHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("Media.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- S1dRLuMqufm7tkcAJr8K6g== --%>