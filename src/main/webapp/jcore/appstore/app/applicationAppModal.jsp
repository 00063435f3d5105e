<%--
  The name of a tab of the member's application launcher (ApplicationAppModalHandler: tabName),
  which the deployment and the launcher take as the tab to put an application in.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.application.ApplicationAppModalHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate() && response.containsHeader("Location")) {
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<form method="post" action="jcore/appstore/app/applicationAppModal.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <label><%= JcmsUtil.glp(userLang, "appstore.lbl.tab") %> <input type="text" name="tabName" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getTabName(), "")) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
