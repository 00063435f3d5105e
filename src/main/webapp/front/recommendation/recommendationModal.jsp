<%--
  Recommendation of a data to members and groups (RecommendationHandler, operation opSend):
  parameter recommendedDataId, the recipients (members, groups: ids), a message and the level of
  the alert that tells them. The recipients see it in the alert application.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.alert.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.recommendation.RecommendationHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  boolean sent = formHandler.validate();
  if (request.getAttribute("redirect") != null) {
    return;
  }
  Data data = formHandler.getRecommendedData();
  if (data == null) {
    jcmsContext.sendForbidden();
    return;
  }
  if (sent) {
    request.setAttribute("successMsg", JcmsUtil.glp(userLang, "ui.recommendation.modal.msg.sent"));
  }
  Set<Member> members = Util.notEmpty(formHandler.getAvailableMemberSet()) ? formHandler.getAvailableMemberSet() : new HashSet<Member>();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.recommendation.modal.title", HttpUtil.encodeForHTML(data.getDataName(userLang))) %></h1>
<form method="post" action="front/recommendation/recommendationModal.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="recommendedDataId" value="<%= data.getId() %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.recommendation.modal.lbl.members") %>
    <select name="members" multiple size="6">
    <% for (Member member : new TreeSet<Member>(channel.getDataSet(Member.class))) { if (member.isAccount() && !member.isDisabled() && member != loggedMember) { %>
      <option value="<%= member.getId() %>"<%= members.contains(member) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(member.getFullName()) %></option>
    <% } } %>
    </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.recommendation.modal.lbl.groups") %>
    <select name="groups" multiple size="4">
    <% for (Group group : new TreeSet<Group>(channel.getDataSet(Group.class))) { %>
      <option value="<%= group.getId() %>"><%= HttpUtil.encodeForHTML(group.getName(userLang)) %></option>
    <% } %>
    </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.recommendation.modal.lbl.message") %>
    <textarea name="message"><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableMessage(), "")) %></textarea></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "alert.send-alert.lbl.level") %>
    <select name="alertLevelKey">
    <% for (Alert.Level level : AlertManager.getInstance().getAlertLevelList()) { %>
      <option value="<%= level.getKey() %>"<%= level.getKey().equals(formHandler.getAvailableAlertLevelKey()) ? " selected" : "" %>><%= level.getLabel(userLang) %></option>
    <% } %>
    </select></label></p>
  <button type="submit" name="opSend" value="true"><%= JcmsUtil.glp(userLang, "ui.recommendation.modal.btn.send") %></button>
</form>
<p><a href="<%= data.getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(data.getDataName(userLang)) %></a></p>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
