<%--
  Batch operations on the categories of the caddy (CategoryCaddyManagerHandler): their parent (pid), a search and replace in their names, their deletion; their removal from the caddy.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.caddy.Caddy" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.caddy.CategoryCaddyManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String managerAction = "work/caddy/categoryCaddyManager.jsp";
  String managerTitle = "ui.com.lbl.categories";
  Collection<? extends Data> caddyItems = Caddy.getCaddy(request).getCategoryList();
%><%@ include file="/work/caddy/doCaddyManagerStart.jsp" %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.parent") %> <input type="text" name="pid"></label>
    <a href="work/categoryChooser.jsp?targetInput=document.caddyForm.pid.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.cat-chooser") %></a></p>
<%@ include file="/work/caddy/doCaddyManagerEnd.jsp" %>
