<%--
  The media informations of a data or of a URL (MediaInfosHandler: source), as JSON.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.MediaInfosHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  response.setContentType("application/json; charset=UTF-8");
%><%= Util.getString(formHandler.getMediaInfos(), "{}") %>
