<%--
  The display of a page-builder portal (JPortalDisplayHandler): its CSS, then its blocks as its
  mapping gives them (the published structure, or the draft of parameter structureId). A block
  shows its portlet, or, as the selection block, the displayed publication or page.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.jportal.*, com.daldator.jcms.portlet.*" %><%
%><jsp:useBean id="jportalHandler" scope="page" class="com.daldator.jcms.jportal.JPortalDisplayHandler"><%
  %><jsp:setProperty name="jportalHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="jportalHandler" property="structureId"/><%
  %><jsp:setProperty name="jportalHandler" property="jsp"/><%
  %><jsp:setProperty name="jportalHandler" property="jportalPreview"/><%
%></jsp:useBean><%
  AbstractJPortal jPortal = (AbstractJPortal) request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
  jportalHandler.setJportal(jPortal);
  if (!jportalHandler.canAccessJPortal()) {
%><p><%= JcmsUtil.glp(userLang, "ui.com.txt.forbidden") %></p><%
    return;
  }
  if (request.getAttribute("daldator.jcms.jportalDisplayContext") == null) {
    request.setAttribute("daldator.jcms.jportalDisplayContext", new JPortalDisplayContext());
  }
  Object previousHandler = request.getAttribute("daldator.jcms.jportalDisplayHandler");
  Object previousBlocks = request.getAttribute("daldator.jcms.jportalBlocks");
  request.setAttribute("daldator.jcms.jportalDisplayHandler", jportalHandler);
  request.setAttribute("daldator.jcms.jportalBlocks", jportalHandler.getJPortalMapping().getjBlocks());
%><style><%= jportalHandler.getJPortalCss() %></style>
<div class="jportal-wrapper ID_<%= jPortal.getId() %>">
<h1><%= HttpUtil.encodeForHTML(jportalHandler.getJportalDisplayTitle()) %></h1>
<% if (jportalHandler.isJPortalSimplifiedEditAvailable()) { %>
<p><a href="<%= HttpUtil.encodeForHTMLAttribute(JPortalUtils.getJPortalEditionUrl(jPortal)) %>"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.edit") %></a></p>
<% } %>
<div class="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(jportalHandler.getContainerCss(), "")) %>">
<jsp:include page="/jcore/jportal/doJPortalBlocks.jsp"/>
</div>
</div><%
  request.setAttribute("daldator.jcms.jportalDisplayHandler", previousHandler);
  request.setAttribute("daldator.jcms.jportalBlocks", previousBlocks);
%>
