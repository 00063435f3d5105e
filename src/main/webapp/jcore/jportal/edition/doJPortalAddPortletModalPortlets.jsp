<%--
  The portlets that can be added to a block (parameter blockId) of the page-builder page of
  parameter jPortal (JPortalAddPorletHandler): the portlets of the page's workspace, filtered by
  type (selectedPortletType) and title (search). A selected portlet (opSelectPortlet) or a new one
  (opLoadPortletCreation, then opAddService with its title and the fields of the type's edit form) is then added
  to the block through the page builder.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.jportal.*, com.daldator.jcms.portlet.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.jportal.JPortalAddPorletHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  AbstractJPortal jPortal = formHandler.getAvailableJPortal();
  if (loggedMember == null || jPortal == null || !loggedMember.canWorkOn(jPortal)) {
    jcmsContext.sendForbidden();
    return;
  }
  // The type's form handler page (types/<T>/do<T>FormHandler.jsp) puts the edit handler of a new
  // portlet in the request attribute "<T>.formHandler".
  String typeName = formHandler.getApplicationClassSimpleName();
  boolean canCreate = typeName != null && application.getResource("/" + formHandler.getPortletEditFormHandlerPath()) != null;
  if (canCreate) {
%><jsp:include page="<%= \"/\" + formHandler.getPortletEditFormHandlerPath() %>"/><%
    formHandler.setEditPortletHandler((EditPortalElementHandler) request.getAttribute(typeName + ".formHandler"));
  }
  formHandler.validate();
  if (response.containsHeader("Location")) {
    return;
  }
  String self = "jcore/jportal/edition/doJPortalAddPortletModalPortlets.jsp";
  Portlet selected = formHandler.getAvailableOpSelectedPortlet();
  if (selected == null && Util.notEmpty(formHandler.getNewPortletId())) {
    selected = channel.getData(Portlet.class, formHandler.getNewPortletId());
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.add-portlet") %></h1>
<% if (selected != null) { %>
<form method="post" action="jcore/jportal/edition/jportalEdition.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="jPortal" value="<%= jPortal.getId() %>">
  <input type="hidden" name="portletId" value="<%= selected.getId() %>">
  <input type="hidden" name="blockToMoveId" value="<%= JPortalUtils.generateRandomBlockID() %>">
  <input type="hidden" name="targetBlockId" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getBlockId(), "")) %>">
  <input type="hidden" name="blocksAndSize" value="{}">
  <label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.position") %> <select name="movePosition"><% for (JPortalConstants.BlockDropPositions pos : JPortalConstants.BlockDropPositions.values()) { %><option value="<%= pos.getValue() %>"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.position." + pos.getValue()) %></option><% } %></select></label>
  <button type="submit" name="opMoveBlockAndUpdateSizes" value="true"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.add-this-portlet", HttpUtil.encodeForHTML(selected.getTitle(userLang))) %></button>
</form>
<% } %>
<form method="get" action="<%= self %>">
  <input type="hidden" name="jPortal" value="<%= jPortal.getId() %>">
  <input type="hidden" name="blockId" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getBlockId(), "")) %>">
  <label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.portlet-type") %> <select name="selectedPortletType">
    <option value=""><%= JcmsUtil.glp(userLang, "ui.work.mn.ptl.all") %></option>
<% for (Class<? extends PortalElement> type : formHandler.getPortalElementTypes()) { %>
    <option value="<%= type.getSimpleName() %>"<%= type == formHandler.getAvailableSelectedPortletType() ? " selected" : "" %>><%= HttpUtil.encodeForHTML(channel.getTypeEntry(type).getLabel(userLang)) %></option>
<% } %>
  </select></label>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %> <input type="text" name="search" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("search"), "")) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<ul>
<% for (PortalElement portlet : formHandler.getPortletSet()) { %>
  <li><form method="post" action="<%= self %>">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="jPortal" value="<%= jPortal.getId() %>">
    <input type="hidden" name="blockId" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getBlockId(), "")) %>">
    <%= HttpUtil.encodeForHTML(portlet.getTitle(userLang)) %>
    <button type="submit" name="opSelectPortlet" value="<%= portlet.getId() %>"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.select") %></button>
  </form></li>
<% } %>
</ul>
<% if (formHandler.showCreateNewPortletButton()) { %>
<form method="post" action="<%= self %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="jPortal" value="<%= jPortal.getId() %>">
  <input type="hidden" name="blockId" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getBlockId(), "")) %>">
  <input type="hidden" name="applicationClass" value="<%= formHandler.getSelectedPortletTypeFullName() %>">
  <input type="hidden" name="selectedPortletType" value="<%= formHandler.getAvailableSelectedPortletType().getSimpleName() %>">
  <input type="hidden" name="opLoadPortletCreation" value="true">
<% if (formHandler.showPortletCreation() && canCreate) { EditPortalElementHandler editHandler = formHandler.getEditPortletHandler(); %>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %><br>
  <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(editHandler.getAvailableTitle(), true) %>">
  <% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(editHandler.getAvailableTitle(lang), true) %>"><% } %></p>
  <jsp:include page="<%= \"/\" + formHandler.getPortletEditTemplatePath() %>"/>
  <button type="submit" name="opAddService" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
<% } else { %>
  <button type="submit"><%= HttpUtil.encodeForHTML(formHandler.getCreateNewPortletButtonLabel()) %></button>
<% } %>
</form>
<% } %>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
