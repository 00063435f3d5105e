<%--
  The publication of a page-builder page (JPortalPublishHandler, parameter id): its title and
  state; its last structure becomes the published one, and the page then shows at its display
  URL.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.jportal.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.jportal.JPortalPublishHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.getPublication() == null) {
    jcmsContext.sendForbidden();
    return;
  }
  if (formHandler.validate()) {
    if (!response.containsHeader("Location")) {
      jcmsContext.sendRedirect(formHandler.getModalRedirect());
    }
    return;
  }
  AbstractJPortal jPortal = (AbstractJPortal) formHandler.getPublication();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.publish") %></h1>
<form method="post" action="jcore/jportal/doJPortalPublishModal.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= jPortal.getId() %>">
  <% if (formHandler.getAvailableCollaborativeSpace() != null) { %><input type="hidden" name="collaborativeSpace" value="<%= formHandler.getAvailableCollaborativeSpace().getId() %>"><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %> <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableTitle(), "")) %>"></label></p>
  <% if (formHandler.isShowJPortalTitleField()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "jportal.publish.lbl.custom-title") %> <input type="text" name="customTitle" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getCustomTitle(), "")) %>"></label></p>
  <% } %>
  <button type="submit" name="opPublishJPortal" value="true"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.publish") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
