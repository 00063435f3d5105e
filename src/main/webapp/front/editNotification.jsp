<%--
  The notifications of a member (EditNotificationHandler, within EditMemberHandler as a profile
  editor, operation opUpdateProfile): the criteria of the publications that a mail tells of, each
  a query (notificationQueryStrings), the changes (mutationTypes) and the period (periodTypes).
  Parameter id: the member, the logged member by default. Only while notification.enabled is on.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="notificationHandler" scope="page" class="com.daldator.jcms.handler.EditNotificationHandler"><%
  %><jsp:setProperty name="notificationHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="notificationHandler" property="*"/><%
  %><jsp:setProperty name="notificationHandler" property="id" value='<%= Util.getString(request.getParameter("id"), loggedMember == null ? "" : loggedMember.getId()) %>'/><%
%></jsp:useBean><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditMemberHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
  %><jsp:setProperty name="formHandler" property="profileEditor" value="true"/><%
  %><jsp:setProperty name="formHandler" property="id" value='<%= Util.getString(request.getParameter("id"), loggedMember == null ? "" : loggedMember.getId()) %>'/><%
  formHandler.setNotificationFormHandler(notificationHandler);
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Member member = formHandler.getMember();
  NotificationCriteria[] criteria = notificationHandler.getAvailableCriteria();
  int count = criteria == null ? 0 : criteria.length;
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.fo.profile.notification") %></h1>
<% if (!channel.isNotificationEnabled()) { %>
<p><%= JcmsUtil.glp(userLang, "ui.work.notification.disabled") %></p>
<% } else if (member != null) { %>
<p><%= notificationHandler.getCriteriaText() %></p>
<form method="post" action="front/editNotification.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= member.getId() %>">
  <input type="hidden" name="redirect" value="front/editNotification.jsp?id=<%= member.getId() %>">
  <table>
  <% for (int i = 0; i <= count; i++) { NotificationCriteria c = i < count ? criteria[i] : null; %>
    <tr><td><input type="text" name="notificationQueryStrings" size="60" value="<%= c == null ? "" : HttpUtil.encodeForHTMLAttribute(Util.getString(c.getQuery(), "")) %>"></td>
      <td><select name="mutationTypes"><% if (c == null) { %><option value="-1"></option><% } %>
      <% for (int type : NotificationManager.getAvailableMutationTypes()) { %><option value="<%= type %>"<%= c != null && c.getMutationType() == type ? " selected" : "" %>><%= JcmsUtil.glp(userLang, NotificationManager.getMutationTypeLabel(type)) %></option><% } %></select></td>
      <td><select name="periodTypes"><% if (c == null) { %><option value="-1"></option><% } %>
      <% for (int period : NotificationManager.getAvailablePeriods()) { %><option value="<%= period %>"<%= c != null && c.getPeriodType() == period ? " selected" : "" %>><%= JcmsUtil.glp(userLang, NotificationManager.getPeriodLabel(period)) %></option><% } %></select></td>
      <td><% if (c != null) { %><a href="front/editNotificationCriteria.jsp?id=<%= c.getId() %>&amp;notifiedData=<%= member.getId() %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.edit") %></a><% } %></td></tr>
  <% } %>
  </table>
  <button type="submit" name="opUpdateProfile" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<p><a href="front/editNotificationCriteria.jsp?notifiedData=<%= member.getId() %>"><%= JcmsUtil.glp(userLang, "ui.work.notification.add") %></a></p>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
