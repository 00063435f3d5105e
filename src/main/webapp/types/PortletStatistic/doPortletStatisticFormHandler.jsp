<%--
  The form handler of the PortletStatistic edit pages, filled from the request and put in the request
  attribute "PortletStatistic.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="generated.EditPortletStatisticHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("PortletStatistic.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- huvvodpMXl0dANeF6F3JgA== --%>