<%--
  One criteria of the notifications of a member or group (EditNotificationCriteriaHandler,
  operations opFinish and opDelete): parameter notifiedData (the member or group), id (the
  criteria, none for a new one), its period, the changes that it follows, its text and the types
  of the publications.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditNotificationCriteriaHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  boolean done = formHandler.validate();
  if (request.getAttribute("redirect") != null) {
    return;
  }
  if (done) {
    request.setAttribute("successMsg", JcmsUtil.glp(userLang, "ui.work.notification.saved"));
  }
  String notified = Util.getString(request.getParameter("notifiedData"), "");
  Set<Class<? extends Publication>> types = formHandler.getAvailableClassSet();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.notification.criteria") %></h1>
<% if (!done) { %>
<form method="post" action="front/editNotificationCriteria.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="notifiedData" value="<%= HttpUtil.encodeForHTMLAttribute(notified) %>">
  <% if (Util.notEmpty(request.getParameter("id"))) { %><input type="hidden" name="id" value="<%= HttpUtil.encodeForHTMLAttribute(request.getParameter("id")) %>"><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.notification.lbl.period") %>
    <select name="periodType"><% for (int period : NotificationManager.getAvailablePeriods()) { %>
      <option value="<%= period %>"<%= period == formHandler.getAvailablePeriodType() ? " selected" : "" %>><%= JcmsUtil.glp(userLang, NotificationManager.getPeriodLabel(period)) %></option><% } %></select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.notification.lbl.mutation") %>
    <select name="mutationType"><% for (int type : NotificationManager.getAvailableMutationTypes()) { %>
      <option value="<%= type %>"<%= type == formHandler.getAvailableMutationType() ? " selected" : "" %>><%= JcmsUtil.glp(userLang, NotificationManager.getMutationTypeLabel(type)) %></option><% } %></select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.notification.lbl.text") %>
    <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableText(), "")) %>"></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.notification.lbl.types") %>
  <% for (Object type : formHandler.getAllClassList()) { Class<?> clazz = (Class<?>) type; %>
    <label><input type="checkbox" name="types" value="<%= clazz.getName() %>"<%= types != null && types.contains(clazz) ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(Util.getString(channel.getTypeLabel(clazz, userLang), clazz.getSimpleName())) %></label>
  <% } %></p>
  <button type="submit" name="opFinish" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <% if (Util.notEmpty(request.getParameter("id"))) { %><button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button><% } %>
</form>
<% } %>
<p><a href="front/editNotification.jsp<%= channel.getMember(notified) != null ? "?id=" + channel.getMember(notified).getId() : "" %>"><%= JcmsUtil.glp(userLang, "ui.fo.profile.notification") %></a></p>
<%@ include file="/jcore/doFooter.jsp" %>
