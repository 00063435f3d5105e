<%--
  The form handler of the JPortal edit pages, filled from the request and put in the request
  attribute "JPortal.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="generated.EditJPortalHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("JPortal.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- G5+1s7hd5gX3Y7czPu9CTA== --%>