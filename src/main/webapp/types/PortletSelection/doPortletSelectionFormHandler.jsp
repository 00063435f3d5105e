<%--
  The form handler of the PortletSelection edit pages, filled from the request and put in the request
  attribute "PortletSelection.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="generated.EditPortletSelectionHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("PortletSelection.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- kh4Rb+s4G7blGGTCe+h8UA== --%>