<%--
  Adds an Article (AddArticleHandler): its title, then either the Article's edit form
  (opAdd, types/Article/editArticle.jsp) or its creation here (opCreate, the handler's
  EditPublicationHandler operations, which also save a new title of an Article given by id).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.AddArticleHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    %><%@ include file="/work/doHandlerRedirect.jsp" %><%
    return;
  }
  Publication pub = formHandler.getPublication();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.add-article") %></h1>
<form method="post" action="work/addArticle.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (pub != null) { %><input type="hidden" name="id" value="<%= pub.getId() %>"><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %>
    <input type="text" name="ws" value="<%= JcmsUtil.getId(formHandler.getWorkspace()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %>
    <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableTitle()) %>"></label></p>
  <% if (pub == null) { %>
  <button type="submit" name="opAdd" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.add") %></button>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
  <% } else { %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <% } %>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
