<%--
  The form handler of the FileDocument edit pages, filled from the request and put in the request
  attribute "FileDocument.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditFileDocumentHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("FileDocument.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- ezLPLDRglM8w/YIWpiHNNA== --%>