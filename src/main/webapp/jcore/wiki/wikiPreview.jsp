<%--
  The preview of a wiki text (parameter text, posted by the preview button of the wiki toolbar,
  WikiToolbar.runPreview): the text, escaped as the handlers store it, shown as a wiki field.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (!"POST".equals(request.getMethod())) {
    jcmsContext.sendForbidden();
    return;
  }
%><daldator:wiki><%= com.daldator.jcms.handler.JcmsFormHandler.sanitize(null, Util.getString(request.getParameter("text"), "")) %></daldator:wiki>
