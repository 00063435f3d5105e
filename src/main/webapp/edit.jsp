<%--
  The edit entry of any data (id): the request goes on to the data's own edit page
  (ResourceHelper.getSpecificEdit: the edit template of a publication, work/editCat.jsp,
  admin/editMember.jsp...), whose handler runs the operation of its parameters (opLock, opUnlock,
  opMerge, opDeepCopy, opDelete, opUpdate with pstatus...); the other data, and an unknown id, go
  to work/editExtraData.jsp (EditExtraDataHandler). An operation asked without the CSRF token of
  the session (a link) is first confirmed by a form that sends the same parameters with it; pubId
  asks it for the delete of that publication (jcms.resource.include.confirm-modal.publication-delete).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  String pubId = request.getParameter("pubId");
  Data data = channel.getData(Util.getString(pubId, request.getParameter("id")));
  boolean hasOp = pubId != null;
  for (String name : request.getParameterMap().keySet()) {
    hasOp |= name.matches("op[A-Z].*") && !"opSearch".equals(name);
  }
  if (hasOp && !HttpUtil.checkCSRF(request)) {
%><%@ include file="/jcore/doHeader.jsp" %>
<form method="post" action="edit.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (pubId != null) { %><input type="hidden" name="id" value="<%= HttpUtil.encodeForHTMLAttribute(pubId) %>"><input type="hidden" name="opDelete" value="true"><% } %>
<% for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
     if (param.getKey().equals(HttpUtil.CSRF_TOKEN_PARAM) || param.getKey().equals("pubId")) {
       continue;
     }
     for (String value : param.getValue()) { %>
  <input type="hidden" name="<%= HttpUtil.encodeForHTMLAttribute(param.getKey()) %>" value="<%= HttpUtil.encodeForHTMLAttribute(value) %>">
<%   }
   } %>
  <% if (data != null) { %><p><%= HttpUtil.encodeForHTML(data.getDataName(userLang)) %></p><% } %>
  <p><%= JcmsUtil.glp(userLang, "msg.js.confirm") %></p>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.ok") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %><%
    return;
  }
  String editPage = data == null ? null : ResourceHelper.getSpecificEdit(data);
  request.removeAttribute("jcmsContext");
  request.getRequestDispatcher("/" + Util.getString(editPage, "work/editExtraData.jsp")).forward(request, response);
%>
