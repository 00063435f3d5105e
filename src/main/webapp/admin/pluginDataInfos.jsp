<%--
  The data infos of a plugin for a data, as JSON (PluginDataInfosHandler: pluginId, dataId).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.PluginDataInfosHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  response.setContentType("application/json; charset=UTF-8");
  out.clearBuffer();
  out.print(Util.getString(formHandler.getPluginDataInfos(), "null"));
%>
