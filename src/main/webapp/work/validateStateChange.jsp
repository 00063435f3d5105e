<%--
  Changes the workflow state of a publication (ValidateStateChangePublicationHandler): the new
  state (pstatus) and a note; state 20 archives the publication.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.ValidateStateChangePublicationHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Publication pub = formHandler.getPublication();
  if (pub == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.validate") %>: <%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></h1>
<p><%= JcmsUtil.glp(userLang, "ui.com.lbl.pstatus") %>: <%= HttpUtil.encodeForHTML(pub.getWFStateLabel(userLang)) %></p>
<form method="post" action="work/validateStateChange.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= pub.getId() %>">
  <input type="hidden" name="ws" value="<%= pub.getWorkspaceId() %>">
  <input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getRedirect(), "")) %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.pstatus") %> <select name="pstatus">
  <% for (Object o : pub.getWorkflow().getStateSet()) { WFState state = (WFState) o; %>
    <option value="<%= state.getPstatus() %>"<%= state.getPstatus() == formHandler.getAvailablePstatus() ? " selected" : "" %>><%= HttpUtil.encodeForHTML(state.getLabel(userLang)) %></option>
  <% } %>
  </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.form.lbl.wfnote") %> <textarea name="wfNote"><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableWFNote(), "")) %></textarea></label></p>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
