<%--
  Attaches a publication (attachment) to another one (target), in one of the target's link fields
  (AttachPublicationHandler, two steps: the target, then the field).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.AttachPublicationHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    if (request.getAttribute("redirect") == null) {
      JcmsContext.sendRedirect(formHandler.getAvailableTarget().getDisplayUrl(userLocale), request, response);
    }
    return;
  }
  Publication attachment = formHandler.getAvailableAttachment();
  Publication target = formHandler.getAvailableTarget();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.attach-pub.modal.title") %>: <%= attachment == null ? "" : HttpUtil.encodeForHTML(attachment.getTitle(userLang)) %></h1>
<p><%= JcmsUtil.glp(userLang, formHandler.getFormStepPrefixProp() + formHandler.getFormStep()) %></p>
<form method="post" action="work/attachPublication.jsp" name="attachForm">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="formStep" value="<%= formHandler.getFormStep() %>">
  <%= formHandler.getFormStepHiddenFields() %>
  <% if (formHandler.isStepPublication()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.attach-pub.lbl.target") %>
    <input type="text" name="target" value="<%= target == null ? "" : target.getId() %>"></label>
    <a href="work/pubChooser.jsp?targetInput=document.attachForm.target.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.pub-chooser") %></a></p>
  <% } else { %>
  <p><%= HttpUtil.encodeForHTML(target.getTitle(userLang)) %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.attach-pub.lbl.field") %>
    <select name="fieldName">
    <% for (TypeFieldEntry tfe : formHandler.getTypeFieldEntrySet()) { %>
      <option value="<%= tfe.getName() %>"<%= tfe.getName().equals(formHandler.getAvailableFieldName()) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(target.getTypeFieldLabel(tfe.getName(), userLang)) %></option>
    <% } %>
    </select></label></p>
  <% } %>
  <% if (formHandler.showPreviousButton()) { %><button type="submit" name="opPrevious" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.previous") %></button><% } %>
  <% if (formHandler.showNextButton()) { %><button type="submit" name="opNext" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.next") %></button><% } %>
  <% if (formHandler.showFinishButton()) { %>
  <button type="submit" name="opFinish" value="true"><%= JcmsUtil.glp(userLang, formHandler.getFormStepFinishLabel()) %></button>
  <% } %>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
