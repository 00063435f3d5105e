<%--
  The unified insert menu (UnifiedInsertHandler: configurationId, select): its items (the
  unified-insert.items.<id>.jsp pages), with the parameters of this request; the media browser.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.unifiedinsert.MenuItem" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.unifiedinsert.UnifiedInsertHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "unified-insert.title") %></h1>
<ul>
<% for (MenuItem item : formHandler.getMenuItems()) { %>
  <li><a href="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getItemUrl(item)) %>"<%= item == formHandler.getSelectedItem() ? " class=\"selected\"" : "" %>><%= HttpUtil.encodeForHTML(item.getLabel(userLang)) %></a></li>
<% } %>
</ul>
<p><a href="work/mediaBrowser.jsp"><%= JcmsUtil.glp(userLang, "ui.work.mediabrowser.title") %></a></p>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
