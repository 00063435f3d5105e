<%--
  Edits the extra data of a data (id) (EditExtraDataHandler: extraKeys, extraValues, opUpdate).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditExtraDataHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Data data = channel.getData(request.getParameter("id"));
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.extra-data.title") %><%= data == null ? "" : ": " + HttpUtil.encodeForHTML(data.getDataName(userLang)) %></h1>
<form method="post" action="work/editExtraData.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.id") %> <input type="text" name="id" value="<%= data == null ? "" : data.getId() %>"></label></p>
  <% for (Map.Entry<String, String> extra : data == null ? new HashMap<String, String>().entrySet() : formHandler.getAvailableExtraDataMap().entrySet()) { %>
  <p><label><%= HttpUtil.encodeForHTML(extra.getKey()) %>
    <input type="hidden" name="extraKeys" value="<%= HttpUtil.encodeForHTMLAttribute(extra.getKey()) %>">
    <input type="text" name="extraValues" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(extra.getValue(), "")) %>"></label></p>
  <% } %>
  <input type="hidden" name="redirect" value="work/editExtraData.jsp?id=<%= data == null ? "" : data.getId() %>">
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
