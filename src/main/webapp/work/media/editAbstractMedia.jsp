<%--
  Edits the title and the description of a media (id) (EditAbstractMediaHandler); its file is
  replaced with work/docChooser.jsp.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.media.EditAbstractMediaHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  String editAction = "work/media/editAbstractMedia.jsp";
%><%@ include file="/work/doEditFileDocument.jsp" %>
