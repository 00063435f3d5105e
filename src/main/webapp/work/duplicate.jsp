<%--
  Makes a work copy of a publication (action=work: Publication.createWorkCopy), after a
  confirmation that sends the CSRF token; then the edit page of the copy.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  Publication pub = channel.getPublication(request.getParameter("id"));
  if (loggedMember == null || pub == null || !"work".equals(request.getParameter("action"))) {
    jcmsContext.sendForbidden();
    return;
  }
  if (HttpUtil.hasParameter(request, HttpUtil.CSRF_TOKEN_PARAM) && jcmsContext.checkCSRF()) {
    Publication copy = pub.createWorkCopy(loggedMember);
    if (copy != null) {
      String type = Util.getClassShortName(copy.getClass());
      jcmsContext.sendRedirect("types/" + type + "/edit" + type + ".jsp?id=" + copy.getId());
      return;
    }
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<form method="post" action="work/duplicate.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= pub.getId() %>">
  <input type="hidden" name="action" value="work">
  <p><%= JcmsUtil.glp(userLang, "msg.js.confirm-workcopy", HttpUtil.encodeForHTML(pub.getTitle(userLang))) %></p>
  <% if (pub.canCreateWorkCopy(loggedMember)) { %><button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.alt.duplicatework") %></button><% } %>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
