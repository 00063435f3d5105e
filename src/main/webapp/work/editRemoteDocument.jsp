<%--
  Creates a document of a remote file (EditRemoteDocumentHandler, three steps: its workspace and
  URI, its title and description, its format), then shows it.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditRemoteDocumentHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    %><%@ include file="/work/doHandlerRedirect.jsp" %><%
    return;
  }
  int step = formHandler.getFormStep();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "remotedoc.editor.title") %></h1>
<p><%= JcmsUtil.glp(userLang, formHandler.getFormStepPrefixProp() + step) %></p>
<form method="post" action="work/editRemoteDocument.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="formStep" value="<%= step %>">
  <%= formHandler.getFormStepHiddenFields() %>
  <% if (step == 0) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="ws" value="<%= formHandler.getWorkspace() == null ? "" : formHandler.getWorkspace().getId() %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.filedocument.lbl.remote-uri") %> <input type="text" name="remoteUri" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableRemoteUri(), "")) %>"></label></p>
  <% } else if (step == 1) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %> <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableTitle(formHandler.getAvailableMainLanguage()), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %> <textarea name="description"><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableDescription(), "")) %></textarea></label></p>
  <% } else {
       List<String> values = formHandler.getContentTypeValues();
       List<String> labels = formHandler.getContentTypeLabels(); %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.filedocument.lbl.ctnt-type") %> <select name="contentType">
    <% for (int i = 0; i < values.size(); i++) { %>
    <option value="<%= HttpUtil.encodeForHTMLAttribute(values.get(i)) %>"<%= values.get(i).equals(formHandler.getAvailableContentType()) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(labels.get(i)) %></option>
    <% } %>
  </select></label></p>
  <% } %>
  <% if (formHandler.showPreviousButton()) { %><button type="submit" name="opPrevious" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.previous") %></button><% } %>
  <% if (formHandler.showNextButton()) { %><button type="submit" name="opNext" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.next") %></button><% } %>
  <% if (formHandler.showFinishButton()) { %><button type="submit" name="opFinish" value="true"><%= JcmsUtil.glp(userLang, formHandler.getFormStepFinishLabel()) %></button><% } %>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
