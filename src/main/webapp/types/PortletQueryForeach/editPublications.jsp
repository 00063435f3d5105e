<%--
  The publications of a query portlet in list mode (parameter id), saved by the type's edit
  handler (request attribute "PortletQueryForeach.formHandler" of
  types/PortletQueryForeach/doPortletQueryForeachFormHandler.jsp, opUpdate): its first
  publications, in order, by id.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.handler.EditPublicationHandler, generated.PortletQueryForeach" %><%
  PortletQueryForeach box = HttpUtil.getDataParameter(request, "id", PortletQueryForeach.class);
  if (loggedMember == null || box == null || !loggedMember.canWorkOn(box)) {
    jcmsContext.sendForbidden();
    return;
  }
  EditPublicationHandler editHandler = null;
  if (application.getResource("/types/PortletQueryForeach/doPortletQueryForeachFormHandler.jsp") != null) {
%><jsp:include page="/types/PortletQueryForeach/doPortletQueryForeachFormHandler.jsp"/><%
    editHandler = (EditPublicationHandler) request.getAttribute("PortletQueryForeach.formHandler");
  }
  if (editHandler != null && editHandler.validate()) {
    return;
  }
  Publication[] firsts = box.getFirstPublications() == null ? new Publication[0] : box.getFirstPublications();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(box.getTitle(userLang)) %></h1>
<% if (editHandler == null) { %><p><%= JcmsUtil.glp(userLang, "portlet.lbl.no-edit-handler") %></p><% } else { %>
<form method="post" action="types/PortletQueryForeach/editPublications.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= box.getId() %>">
  <input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("redirect"), "index.jsp")) %>">
<% for (Publication pub : firsts) { if (pub == null) { continue; } %>
  <p><label><input type="text" name="firstPublications" value="<%= pub.getId() %>"> <%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></label></p>
<% } %>
  <p><label><%= JcmsUtil.glp(userLang, "portlet.query.lbl.publication") %> <input type="text" name="firstPublications" value=""></label></p>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<% } %>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
