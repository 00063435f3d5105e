<%--
  In a modal window: the creation, update and deletion of a publication of the type PortletJsp (generated.EditPortletJspHandler): the page of the
  "edit" template of the type. Parameters: id (the
  edited publication), title, the fields of the type, those of work/doEditPublication.jsp (ws, cids, author, rights, dates,
  pstatus...), opCreate, opUpdate, opDelete.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ include file="/types/PortletJsp/doPortletJspFormHandler.jsp" %><%
  if (formHandler.validate()) {
    return;
  }
  formHandler.prepare();
  Publication edited = formHandler.getPublication();
  com.daldator.jcms.workspace.Workspace editedWorkspace = formHandler.getAvailableWorkspace();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML((String) request.getAttribute("title")) %></h1>
<form method="post" action="types/PortletJsp/editPortletJspModal.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (edited != null) { %><input type="hidden" name="id" value="<%= edited.getId() %>"><% } %>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %><br>
  <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableTitle(), true) %>">
  <% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableTitle(lang), true) %>"><% } %></p>
  <jsp:include page="/types/PortletJsp/doEditPortletJspModal.jsp"/>
  <%@ include file="/work/doEditPublication.jsp" %>
  <% if (edited == null) { %>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
  <% } else { %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <% } %>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- jxT1VAmJuWfb26XvtF0OQg== --%>