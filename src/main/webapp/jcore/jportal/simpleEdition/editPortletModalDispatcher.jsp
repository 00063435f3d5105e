<%--
  The edition of a portlet of a page-builder page, from its display (JPortalDisplayHandler's URL:
  id, editedPortlet, jportal): the style of a skinable portlet (editPortletModal.jsp), otherwise
  the portlet's own edition (JPortalEditPorletHandler, parameter portletId).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.*" %><%
  PortalElement dispatched = HttpUtil.getDataParameter(request, "editedPortlet", PortalElement.class);
  if (loggedMember == null || dispatched == null || !loggedMember.canWorkOn(dispatched)) {
    jcmsContext.sendForbidden();
    return;
  }
  if (dispatched instanceof generated.AbstractPortletSkinable) {
%><jsp:forward page="/jcore/jportal/simpleEdition/editPortletModal.jsp"/><%
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.jportal.JPortalEditPorletHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  formHandler.setPortletId(dispatched.getId());
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(dispatched.getTitle(userLang)) %></h1>
<p><a href="<%= HttpUtil.encodeForHTMLAttribute(dispatched.getTemplatePath("edit", false)) %>?id=<%= formHandler.getPortletId() %>"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.edit-fields") %></a></p>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
