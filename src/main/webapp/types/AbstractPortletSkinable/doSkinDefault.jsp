<%--
  The default skin of a skinable portlet (PortletDisplayHandler): the portlet's box with its
  classes and styles, its title, its information, then its template (request attribute
  portletTemplate, set by jcore/portal/doDynIncludePortlet.jsp) and its footer.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.*" %><%
%><jsp:useBean id="skinHandler" scope="page" class="com.daldator.jcms.portlet.PortletDisplayHandler"><%
  %><jsp:setProperty name="skinHandler" property="pageContext" value="<%= pageContext %>"/><%
%></jsp:useBean><%
  PortletSkinable skinPortlet = (PortletSkinable) request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
  String skinTemplate = (String) request.getAttribute("portletTemplate");
  PortletDisplayHandler.PortletSkinUI skinUI = skinHandler.buildPortletUI(skinPortlet, jcmsContext);
  skinHandler.cleanUpRequest();
  String skinTitle = skinPortlet.getSkinTitle(userLang, (Category) request.getAttribute("currentCategory"), (Category) request.getAttribute("portalCategory"));
%><div id="<%= skinUI.getId() %>" class="<%= skinUI.getClassOutter() %>" style="<%= HttpUtil.encodeForHTMLAttribute(skinUI.getStyleOutter()) %>">
<% if (skinUI.showHeader()) { %><<%= skinUI.getTitleTag() %> class="portlet-header"><%= HttpUtil.encodeForHTML(skinTitle) %></<%= skinUI.getTitleTag() %>><% } %>
<% if (skinUI.showInfo()) { %><p class="portlet-info"><%= HttpUtil.encodeForHTML(skinUI.getInfo()) %></p><% } %>
<div class="<%= skinUI.getClassInner() %>" style="<%= HttpUtil.encodeForHTMLAttribute(skinUI.getStyleInner()) %>">
<% pageContext.include("/" + skinTemplate); %>
</div>
<% if (skinUI.showFooter() && skinUI.hasFooterContent()) { %><div class="portlet-footer"><%= HttpUtil.encodeForHTML(skinUI.getFooter()) %></div><% } %>
</div>
