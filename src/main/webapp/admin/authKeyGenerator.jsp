<%--
  Generates an authentication key (and a JWT when enabled) for a member and a URL (AuthKeyGeneratorHandler: url,
  memberId, duration in seconds, methods, ipMask, prefixMode).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.AuthKeyGeneratorHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  List<String> methods = Arrays.asList(formHandler.getAvailableMethods());
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.authKeyGenerator") %></h1>
<form method="post" action="admin/authKeyGenerator.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.authkey.param.url") %> <input type="text" name="url" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableUrl(), "")) %>"></label>
  <label><input type="checkbox" name="prefixMode" value="true"<%= formHandler.getAvailablePrefixMode() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.authkey.param.prefix") %></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.authkey.param.member") %> <input type="text" name="memberId" value="<%= formHandler.getAvailableMemberId() %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.authkey.param.duration") %> <input type="text" name="duration" value="<%= formHandler.getAvailableDuration() %>"></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.authkey.param.methods") %>
<% for (String method : formHandler.getAcceptedHttpMethods()) { %>
    <label><input type="checkbox" name="methods" value="<%= method %>"<%= methods.contains(method) ? " checked" : "" %>> <%= method %></label>
<% } %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.authkey.param.ip-mask") %> <input type="text" name="ipMask" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableIpMask(), "")) %>"></label></p>
  <button type="submit" name="opGenerateAuthKey" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.authkey.generate") %></button>
</form>
<% if (Util.notEmpty(formHandler.getAuthKey())) { %>
<p><%= JcmsUtil.glp(userLang, "ui.adm.authkey.key") %> <code class="authkey"><%= HttpUtil.encodeForHTML(formHandler.getAuthKey()) %></code></p>
<p><%= HttpUtil.encodeForHTML(formHandler.getAvailableUrlWithAuthKey()) %></p>
<% } %>
<% if (Util.notEmpty(formHandler.getAvailableJwt())) { %>
<p>JWT <code class="jwt"><%= HttpUtil.encodeForHTML(formHandler.getAvailableJwt()) %></code></p>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
