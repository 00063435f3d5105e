<%--
  Attaches a publication (id) to another workspace, with categories of that workspace, or
  detaches it (AttachWorkspaceHandler: attachWorkspace, cids, opAttach, opDetach).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.Workspace" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.AttachWorkspaceHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    if (request.getAttribute("redirect") == null) {
      JcmsContext.sendRedirect(formHandler.getRedirect(), request, response);
    }
    return;
  }
  Publication pub = formHandler.getAvailablePublication();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.attach-ws.title") %>: <%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></h1>
<form method="post" action="work/attachWorkspace.jsp" name="attachForm">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= pub.getId() %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <select name="attachWorkspace">
    <option value=""></option>
    <% for (Workspace ws : formHandler.getProposedWorkspaceSet()) { %>
    <option value="<%= ws.getId() %>"<%= ws == formHandler.getAvailableAttachWorkspace() ? " selected" : "" %>><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %></option>
    <% } %>
  </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.categories") %> <input type="text" name="cids"></label>
    <a href="work/categoryChooser.jsp?targetInput=document.attachForm.cids.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.cat-chooser") %></a></p>
  <button type="submit" name="opAttach" value="true"><%= JcmsUtil.glp(userLang, "ui.work.attach-ws.btn.attach") %></button>
</form>
<% if (pub.getHasAttachWS()) {
     for (Workspace ws : pub.getAttachWorkspaceSet()) { %>
<form method="post" action="work/attachWorkspace.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= pub.getId() %>">
  <input type="hidden" name="attachWorkspace" value="<%= ws.getId() %>">
  <%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %>
  <button type="submit" name="opDetach" value="true"><%= JcmsUtil.glp(userLang, "ui.work.attach-ws.btn.detach") %></button>
</form>
<%   }
   } %>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
