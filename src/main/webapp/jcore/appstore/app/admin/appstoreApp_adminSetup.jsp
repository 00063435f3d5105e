<%--
  The setup of the application store, included by appStoreApp.jsp (ApplicationAppHandler of the
  request attribute "appstoreHandler"): the root category of the application types
  (applicationRootCategory, opSetup) and the recomputation of the install counts
  (opRecomputeInstallCountCache).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.application.*" %><%
  ApplicationAppHandler appstore = (ApplicationAppHandler) request.getAttribute("appstoreHandler");
  Category typeRoot = appstore.getAvailableapplicationRootCategory();
%><form method="post" action="jcore/appstore/app/appStoreApp.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="adminPage" value="SETUP">
  <p><label><%= JcmsUtil.glp(userLang, "appstore.admin.setup.root-category") %>
    <input type="text" name="applicationRootCategory" value="<%= typeRoot == null ? "" : typeRoot.getId() %>"></label>
    <%= typeRoot == null ? "" : HttpUtil.encodeForHTML(typeRoot.getName(userLang)) %></p>
  <button type="submit" name="opSetup" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opRecomputeInstallCountCache" value="true"><%= JcmsUtil.glp(userLang, "appstore.admin.setup.recompute") %></button>
</form>
