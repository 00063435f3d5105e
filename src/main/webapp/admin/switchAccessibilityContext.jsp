<%--
  The choice of the accessibility context of the session (SwitchAccessibilityContextHandler:
  accessibilitycontext, opSwitch, opCancel, redirect): the contexts with their descriptions, the
  current one checked.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.accessibility.SwitchAccessibilityContextHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  com.daldator.jcms.accessibility.AccessibilityContextManager manager = com.daldator.jcms.accessibility.AccessibilityContextManager.getInstance();
  com.daldator.jcms.accessibility.AccessibilityContext current = manager.getCurrentAccessibilityContext(request);
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.switchAccessibilityContext") %></h1>
<form method="post" action="admin/switchAccessibilityContext.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getRedirect(), "index.jsp")) %>">
<% for (com.daldator.jcms.accessibility.AccessibilityContext context : manager.getContexts()) { %>
  <p><label><input type="radio" name="accessibilitycontext" value="<%= HttpUtil.encodeForHTMLAttribute(context.getId()) %>"<%= context == current ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(context.getLabel(userLang)) %></label>
    <%= HttpUtil.encodeForHTML(context.getDescription(userLang)) %></p>
<% } %>
  <button type="submit" name="opSwitch" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opCancel" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.cancel") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
