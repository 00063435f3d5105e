<%--
  A tab of the default application launcher (ApplicationDefaultAppHandler: index, tabNameML as a
  JSON map of languages to names, opAddTab, opEditTab): its name in each language, which the
  launcher's JSON (admin/appstoreApp_adminLauncher.jsp) then takes.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.application.*" %><%
  if (!ApplicationManager.getInstance().canUseApplicationLauncherCatalogAdministration(loggedMember)) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.application.ApplicationDefaultAppHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate() && response.containsHeader("Location")) {
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "appstore.admin.launcher.tabs") %></h1>
<% for (String lang : channel.getLanguageList()) { %>
<p><%= JcmsUtil.glp(userLang, "lang." + lang) %><%= formHandler.isDefaultLang(lang) ? " *" : "" %>: <%= HttpUtil.encodeForHTML(Util.getString(formHandler.getTabName(lang), "")) %></p>
<% } %>
<form method="post" action="jcore/appstore/app/applicationDefaultApp.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "appstore.lbl.tab") %> <input type="text" name="index" value="<%= formHandler.getIndex() %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "appstore.lbl.tab-names") %> <input type="text" name="tabNameML" value="{&quot;<%= formHandler.getDefaultLang() %>&quot;:&quot;&quot;}"></label></p>
  <button type="submit" name="opAddTab" value="true"><%= JcmsUtil.glp(userLang, "appstore.lbl.add-tab") %></button>
  <button type="submit" name="opEditTab" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
