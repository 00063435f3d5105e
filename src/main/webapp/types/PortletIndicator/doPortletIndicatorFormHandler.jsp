<%--
  The form handler of the PortletIndicator edit pages, filled from the request and put in the request
  attribute "PortletIndicator.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="generated.EditPortletIndicatorHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("PortletIndicator.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- Jk+2jq8TOWlOjlFvAmB76Q== --%>