<%--
  A rule of the alerts of the logged member (EditAlertRuleHandler, operation opSave): the level,
  domain and name of the alerts that it matches (any by default), and the channels (web, mail...)
  that they come by, none when alertReceive is off. The choices are those of the handler's
  settings (its alertLevel, alertDomain, alertName and alertChannels).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.alert.*, com.daldator.jcms.taglib.settings.ControlSettings" %><%!
  /** The options of a choice of the handler (its values and labels), with the chosen ones marked. */
  private static String options(ControlSettings settings, String lang, String mark) {
    Object[] values = (Object[]) settings.getOption("enumValues");
    Object[] labels = (Object[]) settings.getOption("enumLabels");
    Object value = settings.getOption("value");
    List<Object> chosen = value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; values != null && i < values.length; i++) {
      String v = String.valueOf(values[i]);
      sb.append("<option value=\"").append(HttpUtil.encodeForHTMLAttribute(v)).append('"')
        .append(chosen.contains(v) || (value == null && v.isEmpty()) ? mark : "").append('>')
        .append(HttpUtil.encodeForHTML(JcmsUtil.glp(lang, String.valueOf(labels[i])))).append("</option>");
    }
    return sb.toString();
  }
%><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.alert.EditAlertRuleHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    request.setAttribute("successMsg", JcmsUtil.glp(userLang, "alert.rule-editor.msg.saved"));
  }
  ControlSettings channelSettings = formHandler.getAlertChannelSettings();
  Object[] channelValues = (Object[]) channelSettings.getOption("enumValues");
  Object[] channelLabels = (Object[]) channelSettings.getOption("enumLabels");
  List<String> chosenChannels = Arrays.asList(Util.getString(Util.join(formHandler.getAvailableAlertChannels(), ","), "").split(","));
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "alert.rule-editor.title") %></h1>
<form method="post" action="jcore/alert/editAlertRule.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (formHandler.showLevel()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "alert.send-alert.lbl.level") %>
    <select name="alertLevel"><%= options(formHandler.getAlertLevelSettings(), userLang, " selected") %></select></label></p>
  <% } %>
  <p><label><%= JcmsUtil.glp(userLang, "alert.rule-editor.lbl.domain") %>
    <select name="alertDomain"><%= options(formHandler.getAlertDomainSettings(), userLang, " selected") %></select></label>
    <select name="alertName"><%= options(formHandler.getAlertNameSettings(), userLang, " selected") %></select></p>
  <p><label><input type="checkbox" name="alertReceive" value="true"<%= Util.notEmpty(formHandler.getAvailableAlertChannels()) ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "alert.rule-editor.lbl.receive") %></label>
    <input type="hidden" name="alertReceive" value="false"></p>
  <p><% for (int i = 0; channelValues != null && i < channelValues.length; i++) { %>
    <label><input type="checkbox" name="alertChannels" value="<%= channelValues[i] %>"<%= chosenChannels.contains(String.valueOf(channelValues[i])) ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(String.valueOf(channelLabels[i])) %></label>
  <% } %></p>
  <button type="submit" name="opSave" value="true"><%= formHandler.getButtonLabel() %></button>
</form>
<% Set<AlertRule> rules = channel.getMember(loggedMember.getId()).getAlertRuleSet(false); if (Util.notEmpty(rules)) { %>
<ul>
<% for (AlertRule rule : rules) { %>
  <li><%= HttpUtil.encodeForHTML(Util.getString(rule.getAlertLabel(userLang), JcmsUtil.glp(userLang, "alert.rule-editor.lbl.domain.all"))) %>: <%= rule.getLevel() == null ? JcmsUtil.glp(userLang, "alert.rule-editor.lbl.level.all") : rule.getLevel().getLabel(userLang) %>,
    <% if (rule.getAlertChannelSet() != null) for (AlertChannel alertChannel : rule.getAlertChannelSet()) { %><%= HttpUtil.encodeForHTML(alertChannel.getLabel(userLang)) %> <% } %></li>
<% } %>
</ul>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
