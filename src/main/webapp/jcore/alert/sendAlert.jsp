<%--
  Sending of an alert by an administrator (SendAlertHandler, operation opSend; for members with
  the rights admin/users/admin-mail or admin-ws/users/): its recipients (parameters members and
  groups, ids), subject, message, level and expiration.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.alert.*" %><%
  if (!jcmsContext.checkAccess("admin/users/admin-mail") && !jcmsContext.checkAccess("admin-ws/users/")) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.alert.SendAlertHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    request.setAttribute("successMsg", JcmsUtil.glp(userLang, "alert.send-alert.msg.sent"));
  }
  Set<Member> members = Util.notEmpty(formHandler.getAvailableMemberSet()) ? formHandler.getAvailableMemberSet() : new HashSet<Member>();
  Set<Group> groups = Util.notEmpty(formHandler.getAvailableGroupSet()) ? formHandler.getAvailableGroupSet() : new HashSet<Group>();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "alert.send-alert.title") %></h1>
<form method="post" action="jcore/alert/sendAlert.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "alert.send-alert.lbl.members") %>
    <select name="members" multiple size="6">
    <% for (Member member : new TreeSet<Member>(channel.getDataSet(Member.class))) { if (member.isAccount() && !member.isDisabled()) { %>
      <option value="<%= member.getId() %>"<%= members.contains(member) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(member.getFullName()) %></option>
    <% } } %>
    </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "alert.send-alert.lbl.groups") %>
    <select name="groups" multiple size="4">
    <% for (Group group : new TreeSet<Group>(channel.getDataSet(Group.class))) { %>
      <option value="<%= group.getId() %>"<%= groups.contains(group) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(group.getName(userLang)) %></option>
    <% } %>
    </select></label></p>
  <p><label><input type="checkbox" name="loggedMembers" value="true"<%= formHandler.getAvailableLoggedMembers() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "alert.send-alert.lbl.logged-members") %></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "alert.send-alert.lbl.subject") %>
    <input type="text" name="subject" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableSubject(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "alert.send-alert.lbl.message") %>
    <textarea name="message"><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableMessage(), "")) %></textarea></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "alert.send-alert.lbl.level") %>
    <select name="alertLevelKey">
    <% for (Alert.Level level : AlertManager.getInstance().getAlertLevelList()) { %>
      <option value="<%= level.getKey() %>"<%= level.getKey().equals(formHandler.getAvailableAlertLevelKey()) ? " selected" : "" %>><%= level.getLabel(userLang) %></option>
    <% } %>
    </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "alert.send-alert.lbl.expiration") %>
    <input type="text" name="expiration" placeholder="<%= JcmsUtil.glp(userLang, "date-time-format") %>"></label></p>
  <button type="submit" name="opSend" value="true"><%= JcmsUtil.glp(userLang, "alert.send-alert.btn.send") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
