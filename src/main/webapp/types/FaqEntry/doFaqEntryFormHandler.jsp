<%--
  The form handler of the FaqEntry edit pages, filled from the request and put in the request
  attribute "FaqEntry.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="generated.EditFaqEntryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("FaqEntry.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- i+mW5iklUTm/fz1VcywD9w== --%>