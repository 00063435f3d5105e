<%--
  Edits the title and the description of a document of the database (id)
  (EditDBFileDocumentHandler); its file is replaced with work/docChooser.jsp.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditDBFileDocumentHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  String editAction = "work/editDBFileDocument.jsp";
%><%@ include file="/work/doEditFileDocument.jsp" %>
