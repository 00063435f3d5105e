<%--
  Creates documents from the files sent by the publication chooser (PubChooserUploadHandler:
  documents, documentWorkspace, documentSuperClass, opUpload) and answers its result as JSON.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.PubChooserUploadHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  formHandler.validate();
  if (request.getAttribute("jcms.forbidden") != null) {
    return;
  }
  response.setContentType("application/json; charset=UTF-8");
%><%= Util.getString(formHandler.getJsonResponse(), "{}") %>
