<%--
  The work area's publication browser (PubBrowserHandler): the member's publications, all those
  of the workspace or the deleted ones, by type, category, state and text, each with the actions
  of its context menu (PublicationCtxMenu).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><%@ page import="com.daldator.jcms.handler.*, com.daldator.jcms.ajax.PublicationCtxMenu" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.PubBrowserHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  formHandler.validate();
  if (request.getAttribute("jcms.forbidden") != null) {
    return;
  }
  PublicationCtxMenu ctxMenu = new PublicationCtxMenu(jcmsContext);
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= formHandler.getPubBrowserTitle(null) %></h1>
<form method="get" action="work/pubBrowser.jsp">
  <select name="mode">
    <% for (String mode : new String[] { PubBrowserHandler.MODE_MINE, PubBrowserHandler.MODE_ALL, PubBrowserHandler.MODE_DELETE }) { %>
    <option value="<%= mode %>"<%= mode.equals(request.getParameter("mode")) ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "ui.work.pub.mode." + mode) %></option>
    <% } %>
  </select>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.text") %> <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getText()) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<ul>
<% for (Object o : formHandler.getResultSet()) { Publication pub = (Publication) o; %>
  <li><a href="<%= pub.getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></a>
    <ul><%= Util.getString(ctxMenu.getCtxMenu(pub.getId(), "EDKVXZλSUΨεWAO"), "") %></ul></li>
<% } %>
</ul>
<%@ include file="/jcore/doFooter.jsp" %>
