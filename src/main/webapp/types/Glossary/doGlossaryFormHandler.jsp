<%--
  The form handler of the Glossary edit pages, filled from the request and put in the request
  attribute "Glossary.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="generated.EditGlossaryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("Glossary.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- jNE7HMG/S5r9V6PiYYt1lw== --%>