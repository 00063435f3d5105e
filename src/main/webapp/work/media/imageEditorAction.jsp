<%--
  The image editor's upload of a new file of an image document (ImageEditorActionHandler:
  document, filename, opUpload); answers its result as JSON.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.uicomponent.image.editor.ImageEditorActionHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  formHandler.internalInit();
  formHandler.validate();
  if (request.getAttribute("jcms.forbidden") != null) {
    return;
  }
  response.setContentType("application/json; charset=UTF-8");
%><%= Util.getString(formHandler.getJsonResponse(), "{}") %>
