<%--
  The style of a portlet in a page-builder page (JPortalEditPortletUIHandler: jportal,
  editedPortlet, skin, template, skinHeaderPrimaryColor, skinHeaderSecondaryColor, the header
  icon, opUpdateUI). The skin and template are saved through the portlet's edit handler (request
  attribute "<T>.formHandler" of types/<T>/do<T>FormHandler.jsp) when the type has one; the colors
  go to the page's structure, which is published. Then the page shows again.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.*, com.daldator.jcms.jportal.*, com.daldator.jcms.portlet.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.jportal.JPortalEditPortletUIHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  PortalElement edited = formHandler.getAvailableEditedPortlet();
  generated.JPortal jPortal = formHandler.getAvailableJportal();
  if (loggedMember == null || edited == null || jPortal == null || !loggedMember.canWorkOn(jPortal)) {
    jcmsContext.sendForbidden();
    return;
  }
  String typeName = edited.getClass().getSimpleName();
  if (application.getResource("/" + formHandler.getPortletEditFormHandlerPath()) != null) {
%><jsp:include page="<%= \"/\" + formHandler.getPortletEditFormHandlerPath() %>"/><%
    formHandler.setEditPortletHandler((EditPortalElementHandler) request.getAttribute(typeName + ".formHandler"));
  }
  if (formHandler.validate()) {
    if (!response.containsHeader("Location")) {
      jcmsContext.sendRedirect(jPortal.getDisplayUrl(userLocale));
    }
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.edit-portlet", HttpUtil.encodeForHTML(edited.getTitle(userLang))) %></h1>
<form method="post" action="jcore/jportal/simpleEdition/editPortletModal.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="jportal" value="<%= jPortal.getId() %>">
  <input type="hidden" name="editedPortlet" value="<%= edited.getId() %>">
  <input type="hidden" name="id" value="<%= edited.getId() %>">
<% if (formHandler.isSkinablePortlet()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.skin") %> <select name="skin">
<% for (TypeTemplateEntry entry : formHandler.getTemplateEntrySet()) { %>
    <option value="<%= entry.getName() %>"<%= formHandler.isSkinSelected(entry) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(entry.getLabel(userLang)) %></option>
<% } %>
  </select></label></p>
<% if (formHandler.showTemplateTab()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.template") %> <select name="template">
<% for (TypeTemplateEntry entry : formHandler.getTemplateSettings()) { %>
    <option value="<%= entry.getName() %>"<%= formHandler.isTemplateSelected(entry) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(entry.getLabel(userLang)) %></option>
<% } %>
  </select></label></p>
<% } %>
  <p><label><input type="checkbox" name="skinHeaderIconDisplay" value="true"<%= Util.notEmpty(formHandler.getSkinHeaderIcon()) ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "jportal.edition.lbl.header-icon") %></label>
    <input type="text" name="skinHeaderIcon" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getSkinHeaderIcon(), "")) %>">
    <input type="text" name="skinHeaderIconColor" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getSkinHeaderIconColor(), "")) %>"></p>
<% } %>
  <p><label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.primary-color") %> <input type="text" name="skinHeaderPrimaryColor" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getSkinHeaderPrimaryColor(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.secondary-color") %> <input type="text" name="skinHeaderSecondaryColor" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getSkinHeaderSecondaryColor(), "")) %>"></label></p>
  <button type="submit" name="opUpdateUI" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<% if (formHandler.showFullEditButton()) { %><p><a href="<%= HttpUtil.encodeForHTMLAttribute(edited.getTemplatePath("edit", false)) %>?id=<%= edited.getId() %>"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.edit-fields") %></a></p><% } %>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
