<%--
  The history of a page-builder page (parameter jPortal): its saved structures, newest first, each
  with its preview, its restoration in the page builder, and its custom title (JPortalHistoryHandler:
  jportalStructureId, customTitle, opUpdate).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.jportal.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.jportal.JPortalHistoryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  AbstractJPortal jPortal = HttpUtil.getDataParameter(request, "jPortal", AbstractJPortal.class);
  if (loggedMember == null || jPortal == null || !loggedMember.canWorkOn(jPortal)) {
    jcmsContext.sendForbidden();
    return;
  }
  if (formHandler.validate()) {
    jcmsContext.setSuccessMsg(JcmsUtil.glp(userLang, "jportal.history.msg.updated"));
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.history") %> - <%= HttpUtil.encodeForHTML(jPortal.getTitle(userLang)) %></h1>
<p><a href="<%= HttpUtil.encodeForHTMLAttribute(JPortalUtils.getJPortalEditionUrl(jPortal)) %>"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.back") %></a></p>
<ul>
<% for (JPortalStructure structure : JPortalManager.getInstance().getJPortalStructures(jPortal, 0, 20)) { %>
  <li><form method="post" action="jcore/jportal/jportalHistory.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="jPortal" value="<%= jPortal.getId() %>">
    <input type="hidden" name="jportalStructureId" value="<%= structure.getId() %>">
    <%= channel.getDateTimeFormat(userLang).format(structure.getCdate()) %>
    <%= structure.getAuthor() == null ? "" : HttpUtil.encodeForHTML(structure.getAuthor().getFullName()) %>
    <%= structure.isPublished() ? JcmsUtil.glp(userLang, "jportal.history.lbl.published") : "" %>
    <input type="text" name="customTitle" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(structure.getCustomTitle(), "")) %>">
    <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
    <a href="display.jsp?id=<%= jPortal.getId() %>&amp;structureId=<%= structure.getId() %>"><%= JcmsUtil.glp(userLang, "jportal.history.lbl.preview") %></a>
    <a href="jcore/jportal/edition/jportalEdition.jsp?jPortal=<%= jPortal.getId() %>&amp;structureId=<%= structure.getId() %>"><%= JcmsUtil.glp(userLang, "jportal.history.lbl.restore") %></a>
  </form></li>
<% } %>
</ul>
<%@ include file="/jcore/doFooter.jsp" %>
