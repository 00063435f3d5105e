<%--
  The start of an administration page: only for a member with a right on the administration
  area (ACL resources "admin/..."), others get the forbidden page. After the page start.
--%><%
  if (!jcmsContext.checkAccess("admin/")) {
    jcmsContext.sendForbidden();
    return;
  }
  request.setAttribute("zone", "AdminArea");
%><%@ include file="/jcore/doHeader.jsp" %>
<div class="admin-menu"><a href="admin/admin.jsp"><%= JcmsUtil.glp(userLang, "ui.com.lbl.admin-area") %></a></div>
