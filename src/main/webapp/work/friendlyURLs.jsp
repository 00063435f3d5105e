<%--
  The friendly URLs (FriendlyURLsHandler): the data and their URLs (viewMode 1), or the URLs and
  their data (viewMode 2), found by a text (searchText).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.FriendlyURLsHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  formHandler.validate();
  if (request.getAttribute("jcms.forbidden") != null) {
    return;
  }
  boolean toData = formHandler.isViewModeFriendlyURLsToData();
  Map<Object, Object> urls = toData ? formHandler.getFriendlyURLToDataMap() : formHandler.getDataToFriendlyURLSetMap();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.furls.title") %></h1>
<form method="get" action="work/friendlyURLs.jsp">
  <select name="viewMode">
    <option value="1"><%= JcmsUtil.glp(userLang, "ui.work.furls.data-to-urls") %></option>
    <option value="2"<%= toData ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "ui.work.furls.urls-to-data") %></option>
  </select>
  <input type="text" name="searchText" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getSearchText(), "")) %>">
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<table>
<% for (Map.Entry<Object, Object> entry : urls.entrySet()) {
     Data data = (Data) (toData ? entry.getValue() : entry.getKey());
     Object value = toData ? entry.getKey() : entry.getValue(); %>
  <tr><td><a href="<%= data.getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(data.getDataName(userLang)) %></a></td>
    <td><%= HttpUtil.encodeForHTML(value instanceof Collection ? Util.join((Collection) value, ", ") : String.valueOf(value)) %></td></tr>
<% } %>
</table>
<%@ include file="/jcore/doFooter.jsp" %>
