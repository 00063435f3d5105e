<%--
  The alert settings of the logged member (MemberAlertSettingsHandler, operation opUpdate): the
  levels of the alerts that the top bar marks read when it shows them, and the order of the alert
  list.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.alert.MemberAlertSettingsHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
  formHandler.setMember(loggedMember);
%></jsp:useBean><%
  if (formHandler.validate() || request.getAttribute("redirect") != null) {
    return;
  }
  if (HttpUtil.hasParameter(request, "opUpdate")) {
    request.setAttribute("successMsg", JcmsUtil.glp(userLang, "alert.settings.msg.saved"));
  }
  String[][] autoRead = { { "topbarAutoReadInfo", "info" }, { "topbarAutoReadAction", "action" }, { "topbarAutoReadWarning", "warning" } };
  boolean[] checked = { formHandler.getAvailableTopbarAutoReadInfo(), formHandler.getAvailableTopbarAutoReadAction(), formHandler.getAvailableTopbarAutoReadWarning() };
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.fo.profile.alert-settings") %></h1>
<form method="post" action="jcore/alert/memberAlertSettings.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><%= JcmsUtil.glp(userLang, "alert.settings.lbl.auto-read") %></p>
  <% for (int i = 0; i < autoRead.length; i++) { %>
  <p><label><input type="checkbox" name="<%= autoRead[i][0] %>" value="true"<%= checked[i] ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "alert.level." + autoRead[i][1]) %></label>
    <input type="hidden" name="<%= autoRead[i][0] %>" value="false"></p>
  <% } %>
  <p><label><%= JcmsUtil.glp(userLang, "alert.settings.lbl.order") %>
    <select name="alertListReverse">
      <option value="true"<%= formHandler.getAvailableAlertListReverse() ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "alert.settings.lbl.order.recent") %></option>
      <option value="false"<%= formHandler.getAvailableAlertListReverse() ? "" : " selected" %>><%= JcmsUtil.glp(userLang, "alert.settings.lbl.order.old") %></option>
    </select></label></p>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
