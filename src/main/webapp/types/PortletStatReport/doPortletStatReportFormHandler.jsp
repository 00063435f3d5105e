<%--
  The form handler of the PortletStatReport edit pages, filled from the request and put in the request
  attribute "PortletStatReport.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="generated.EditPortletStatReportHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("PortletStatReport.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- Dr2QA0S53rbTUo/MYDz5bA== --%>