<%--
  The form handler of the PortletSearch edit pages, filled from the request and put in the request
  attribute "PortletSearch.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="generated.EditPortletSearchHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("PortletSearch.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- fjtSDAtA98KzveeOb1bvcQ== --%>