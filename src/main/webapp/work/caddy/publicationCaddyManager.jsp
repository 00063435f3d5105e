<%--
  Batch operations on the publications of the caddy (PublicationCaddyManagerHandler): the update
  of their common state, author, workspace, categories and a search and replace in their titles;
  their trash or deletion; their removal from the caddy.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.caddy.Caddy" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.caddy.PublicationCaddyManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Workflow workflow = formHandler.getCommonWorkflow();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.caddy.title") %>: <%= JcmsUtil.glp(userLang, "ui.com.lbl.publications") %></h1>
<form method="post" action="work/caddy/publicationCaddyManager.jsp" name="caddyForm">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <ul>
  <% for (Publication pub : Caddy.getCaddy(request).getPublicationList()) { %>
    <li><label><input type="checkbox" name="removeIds" value="<%= pub.getId() %>">
      <%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></label> (<%= HttpUtil.encodeForHTML(pub.getWFStateLabel(userLang)) %>)</li>
  <% } %>
  </ul>
  <button type="submit" name="opRemoveCaddy" value="true"><%= JcmsUtil.glp(userLang, "ui.com.alt.remove-caddy") %></button>
  <button type="submit" name="opClearCaddy" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.clear") %></button>
  <% if (workflow != null) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.pstatus") %> <select name="pstatus">
    <option value=""></option>
    <% for (WFState state : workflow.getStateSet()) { %>
    <option value="<%= state.getPstatus() %>"><%= HttpUtil.encodeForHTML(state.getLabel(userLang)) %></option>
    <% } %>
  </select></label></p>
  <% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.author") %> <input type="text" name="authorId"></label>
    <a href="admin/memberChooser.jsp?targetInput=document.caddyForm.authorId.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.member-chooser") %></a></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="newWSId"></label>
    <a href="work/workspace/workspaceChooser.jsp?targetInput=document.caddyForm.newWSId.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.wkspc-chooser") %></a></p>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.categories") %>
    <% for (Category cat : formHandler.getCategorySet()) { %>
    <label><input type="checkbox" name="cids" value="<%= cat.getId() %>" checked> <%= HttpUtil.encodeForHTML(cat.getName(userLang)) %></label>
    <% } %>
    <input type="text" name="cids">
    <a href="work/categoryChooser.jsp?targetInput=document.caddyForm.cids.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.cat-chooser") %></a></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.search") %> <input type="text" name="searchPattern"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.replace") %> <input type="text" name="replacePattern"></label></p>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <% if (formHandler.containsOnlyTrashablePublication()) { %>
  <button type="submit" name="opTrash" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.trash") %></button>
  <% } %>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
