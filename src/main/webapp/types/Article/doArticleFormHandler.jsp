<%--
  The form handler of the Article edit pages, filled from the request and put in the request
  attribute "Article.formHandler". The including page calls validate().
--%><jsp:useBean id="formHandler" scope="page" class="generated.EditArticleHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  request.setAttribute("Article.formHandler", formHandler);
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 1n5nslPvsK1ZHPbdWyOf5g== --%>