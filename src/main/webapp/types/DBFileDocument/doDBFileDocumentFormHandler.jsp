<%--
  The form handler of the DBFileDocument edit pages, filled from the request and put in the request
  attribute "DBFileDocument.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditDBFileDocumentHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("DBFileDocument.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 1mgtvuntkEmtIbSwxeQiPw== --%>