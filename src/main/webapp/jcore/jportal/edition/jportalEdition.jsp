<%--
  The page builder (JPortalEditorHandler) of the page of parameter jPortal: its blocks, the forms
  that add a portlet to a block, move or remove a block (with the sizes of the blocks, a JSON map
  of block ids to sizes), save the structure as JSON, reset the history, and the links to the
  publication, the history, the style of each portlet and the display. Parameter structureId
  restores a structure of the history. Without parameter jPortal, the creation wizard of a page
  (JPortalCreateHandler, doJPortalCreate.jsp).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.jportal.*, com.daldator.jcms.jportal.json.*, com.daldator.jcms.portlet.*" %><%!
  /** The blocks as a list: id, size, portlet or role; the ids into ids. */
  static void printBlocks(List<JBlockMapping> blocks, StringBuilder sb, List<String> ids, Map<String, Integer> sizes, String lang) {
    if (blocks == null) {
      return;
    }
    sb.append("<ul>");
    for (JBlockMapping block : blocks) {
      if (block == null) {
        continue;
      }
      ids.add(block.getId());
      int size = block.getUi() == null ? JPortalUtils.GRID_SIZE : block.getUi().getGridSizeMd();
      sizes.put(block.getId(), size);
      sb.append("<li>").append(HttpUtil.encodeForHTML(block.getId())).append(" (").append(size).append(") ");
      if (JPortalUtils.hasPortlet(block)) {
        sb.append(HttpUtil.encodeForHTML(JPortalUtils.getPortletTitle(block.getJportlet(), lang)));
      } else if (JPortalUtils.isBlockSelection(block)) {
        sb.append(JcmsUtil.glp(lang, "jportal.edition.lbl.selection-block"));
      }
      printBlocks(block.getJBlocks(), sb, ids, sizes, lang);
      sb.append("</li>");
    }
    sb.append("</ul>");
  }
%><%
  if (Util.isEmpty(request.getParameter("jPortal"))) {
%><jsp:forward page="/jcore/jportal/edition/doJPortalCreate.jsp"/><%
    return;
  }
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.jportal.JPortalEditorHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  AbstractJPortal jPortal = formHandler.getAvailableJPortal();
  if (jPortal == null) {
    jcmsContext.sendForbidden();
    return;
  }
  formHandler.validate();
  if (response.containsHeader("Location")) {
    return;
  }
  JPortalMapping mapping = formHandler.getAvailableJPortalMapping();
  StringBuilder tree = new StringBuilder();
  List<String> blockIds = new ArrayList<String>();
  Map<String, Integer> sizes = new LinkedHashMap<String, Integer>();
  printBlocks(mapping == null ? null : mapping.getjBlocks(), tree, blockIds, sizes, userLang);
  com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
  String sizesJson = mapper.writeValueAsString(sizes);
  // The result of an operation is its JPortalActionResult as JSON: only its message is shown
  String actionMessage = Util.isEmpty(formHandler.getResult()) ? null : mapper.readValue(formHandler.getResult(), JPortalActionResult.class).getMessage();
  String self = "jcore/jportal/edition/jportalEdition.jsp";
  request.setAttribute("title", jPortal.getTitle(userLang));
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "jportal.edition.title", HttpUtil.encodeForHTML(jPortal.getTitle(userLang))) %></h1>
<% if (Util.notEmpty(actionMessage)) { %><p class="jportal-result"><%= HttpUtil.encodeForHTML(actionMessage) %></p><% } %>
<p>
  <a href="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getCloseUrl()) %>"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.display") %></a>
  <a href="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getPublishModalUrl()) %>"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.publish") %></a>
  <a href="jcore/jportal/jportalHistory.jsp?jPortal=<%= jPortal.getId() %>"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.history") %></a>
  <a href="jcore/jportal/jportalDuplicate.jsp?id=<%= jPortal.getId() %>"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.duplicate") %></a>
  <a href="jcore/jportal/jportalFrontFiles.jsp?jPortal=<%= jPortal.getId() %>&amp;fileExtension=CSS"><%= JcmsUtil.glp(userLang, "jportal.edition.sidebar.css-files") %></a>
  <a href="jcore/jportal/jportalFrontFiles.jsp?jPortal=<%= jPortal.getId() %>&amp;fileExtension=JS"><%= JcmsUtil.glp(userLang, "jportal.edition.sidebar.js-files") %></a>
</p>
<h2><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.blocks") %></h2>
<%= tree %>
<ul>
<% for (Portlet portlet : JPortalManager.getInstance().getAllPortlets(jPortal, mapping)) { %>
  <li><a href="jcore/jportal/simpleEdition/editPortletModalDispatcher.jsp?id=<%= portlet.getId() %>&amp;editedPortlet=<%= portlet.getId() %>&amp;jportal=<%= jPortal.getId() %>"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.edit-portlet", HttpUtil.encodeForHTML(portlet.getTitle(userLang))) %></a></li>
<% } %>
</ul>

<h2><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.add-portlet") %></h2>
<form method="get" action="jcore/jportal/edition/doJPortalAddPortletModalPortlets.jsp">
  <input type="hidden" name="jPortal" value="<%= jPortal.getId() %>">
  <label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.block") %> <select name="blockId"><% for (String id : blockIds) { %><option><%= HttpUtil.encodeForHTML(id) %></option><% } %></select></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.add-portlet") %></button>
</form>

<h2><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.move-block") %></h2>
<form method="post" action="<%= self %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="jPortal" value="<%= jPortal.getId() %>">
  <label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.block-to-move") %> <select name="blockToMoveId"><% for (String id : blockIds) { %><option><%= HttpUtil.encodeForHTML(id) %></option><% } %></select></label>
  <label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.position") %> <select name="movePosition"><% for (JPortalConstants.BlockDropPositions pos : JPortalConstants.BlockDropPositions.values()) { %><option value="<%= pos.getValue() %>"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.position." + pos.getValue()) %></option><% } %></select></label>
  <label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.target-block") %> <select name="targetBlockId"><% for (String id : blockIds) { %><option><%= HttpUtil.encodeForHTML(id) %></option><% } %></select></label>
  <label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.sizes") %> <input type="text" name="blocksAndSize" value="<%= HttpUtil.encodeForHTMLAttribute(sizesJson) %>"></label>
  <button type="submit" name="opMoveBlockAndUpdateSizes" value="true"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.move-block") %></button>
</form>

<h2><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.remove-block") %></h2>
<form method="post" action="<%= self %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="jPortal" value="<%= jPortal.getId() %>">
  <label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.block") %> <select name="blockId"><% for (String id : blockIds) { %><option><%= HttpUtil.encodeForHTML(id) %></option><% } %></select></label>
  <label><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.sizes") %> <input type="text" name="blocksAndSize" value="<%= HttpUtil.encodeForHTMLAttribute(sizesJson) %>"></label>
  <button type="submit" name="opRemoveBlockAndUpdateSizes" value="true"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.remove-block") %></button>
</form>

<h2><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.structure") %></h2>
<form method="post" action="<%= self %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="jPortal" value="<%= jPortal.getId() %>">
  <textarea name="jPortalStructure" rows="10" cols="80"><%= HttpUtil.encodeForHTML(Util.getString(JPortalUtils.jPortalMappingToJson(mapping), "")) %></textarea>
  <button type="submit" name="opSaveStructure" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opResetHistory" value="true"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.reset-history") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
