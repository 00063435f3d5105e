<%--
  The queries of a query portlet (parameter id), saved by the type's edit handler (request
  attribute "PortletQueryForeach.formHandler" of
  types/PortletQueryForeach/doPortletQueryForeachFormHandler.jsp, opUpdate): its queries (query
  strings of the search), order and maximum.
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
  String[] queries = box.getQueries() == null ? new String[0] : box.getQueries();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(box.getTitle(userLang)) %></h1>
<% if (editHandler == null) { %><p><%= JcmsUtil.glp(userLang, "portlet.lbl.no-edit-handler") %></p><% } else { %>
<form method="post" action="types/PortletQueryForeach/editQuery.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= box.getId() %>">
  <input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("redirect"), "index.jsp")) %>">
<% for (String query : queries) { %>
  <p><label><%= JcmsUtil.glp(userLang, "portlet.query.lbl.query") %> <input type="text" name="queries" value="<%= HttpUtil.encodeForHTMLAttribute(query) %>"></label></p>
<% } %>
  <p><label><%= JcmsUtil.glp(userLang, "portlet.query.lbl.query") %> <input type="text" name="queries" value=""></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "portlet.query.lbl.order") %> <select name="orderBy"><% for (String order : PortletQueryForeach.getOrderByValues()) { %><option<%= order.equals(box.getOrderBy()) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(order) %></option><% } %></select></label>
    <label><%= JcmsUtil.glp(userLang, "portlet.query.lbl.max") %> <input type="text" name="maxResults" value="<%= box.getMaxResults() %>"></label></p>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<% } %>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
