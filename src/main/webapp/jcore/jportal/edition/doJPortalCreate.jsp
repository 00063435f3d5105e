<%--
  The creation wizard of a page-builder page (JPortalCreateHandler), shown by jportalEdition.jsp
  when no page is given: step 1, its title, description and workspace; step 2, its template. The
  created page opens in the page builder.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.jportal.*, com.daldator.jcms.workspace.Workspace" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.jportal.JPortalCreateHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String[] stepLabels = formHandler.getFormStepLabels(userLang);
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "jportal.create-modal.title") %></h1>
<p><%= HttpUtil.encodeForHTML(stepLabels[Math.min(formHandler.getFormStep(), stepLabels.length - 1)]) %></p>
<form method="post" action="jcore/jportal/edition/jportalEdition.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="formStep" value="<%= formHandler.getFormStep() %>">
  <input type="hidden" name="redirect" value="jcore/jportal/edition/jportalEdition.jsp?jPortal=$ID$">
  <%= formHandler.getFormStepHiddenFields() %>
<% if (formHandler.getFormStep() == JPortalCreateHandler.STEP_INFORMATION) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %> <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableTitle(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %> <textarea name="description"><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableDescription(), "")) %></textarea></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <select name="ws">
<% for (Workspace ws : loggedMember.getWorkspaceSet()) {
     if (loggedMember.canPublish(generated.JPortal.class, ws)) { %>
    <option value="<%= ws.getId() %>"<%= ws == formHandler.getAvailableWorkspace() ? " selected" : "" %>><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %></option>
<%   }
   } %>
  </select></label></p>
<% } else { %>
<% for (JPortalTemplate template : formHandler.getTemplateList()) { %>
  <p><label><input type="radio" name="template" value="<%= template.getName() %>"<%= template.getName().equals(formHandler.getTemplate()) ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(template.getLabel(userLang)) %></label>
    <%= HttpUtil.encodeForHTML(template.getDescription(userLang)) %></p>
<% } %>
<% } %>
<% if (formHandler.showPreviousButton()) { %><button type="submit" name="opPrevious" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.previous") %></button><% } %>
<% if (formHandler.showNextButton()) { %><button type="submit" name="opNext" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.next") %></button><% } %>
<% if (formHandler.showFinishButton()) { %><button type="submit" name="opFinish" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.finish") %></button><% } %>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
