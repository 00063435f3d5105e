<%--
  The favorite workspaces of the logged member (FavoriteWorkspaceHandler): parameter ws, the
  workspace that the operations opAdd and opRemove add to or remove from them; opClear empties
  them.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.*" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.workspace.FavoriteWorkspaceHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  formHandler.validate();
  Workspace ws = formHandler.getWorkspace();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.wrkspc.favorites") %></h1>
<ul>
<% for (Workspace favorite : FavoriteWorkspaceManager.getInstance().get(loggedMember)) { %>
  <li><a href="work/workspace/favoriteWorkspace.jsp?ws=<%= favorite.getId() %>"><%= HttpUtil.encodeForHTML(favorite.getTitle(userLang)) %></a></li>
<% } %>
</ul>
<% if (formHandler.showToggleFavorite()) { %>
<form method="post" action="work/workspace/favoriteWorkspace.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="ws" value="<%= ws.getId() %>">
  <p><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %></p>
  <% if (formHandler.isFavorite()) { %>
  <button type="submit" name="opRemove" value="true"><%= JcmsUtil.glp(userLang, "ui.wrkspc.favorite.remove") %></button>
  <% } else { %>
  <button type="submit" name="opAdd" value="true"><%= JcmsUtil.glp(userLang, "ui.wrkspc.favorite.add") %></button>
  <% } %>
  <button type="submit" name="opClear" value="true"><%= JcmsUtil.glp(userLang, "ui.wrkspc.favorite.clear") %></button>
</form>
<% } %>
<p><a href="<%= ResourceHelper.getWorkspacesList() %>"><%= JcmsUtil.glp(userLang, "ui.fo.profile.workspaces") %></a></p>
<%@ include file="/jcore/doFooter.jsp" %>
